package li.songe.json5

internal class Json5ArrayFrame<V : Any>(
    override val start: Int,
) : Json5ParseFrame<V> {
    val elements = mutableListOf<V>()
    /**
     * Starting at ValueOrEnd lets an empty array close right away.
     */
    var state = Json5ArrayState.ValueOrEnd
}
