/*
 * Mutable parse frame that collects an object's properties, with state naming the next expected
 * token and propertyName holding the pending key.
 */
package li.songe.json5

internal class Json5ObjectFrame<V : Any>(
    override val start: Int,
) : Json5ParseFrame<V> {
    val properties = mutableListOf<Json5ParsedProperty<V>>()
    var state = Json5ObjectState.PropertyOrEnd
    var propertyName: Json5PropertyName? = null
}
