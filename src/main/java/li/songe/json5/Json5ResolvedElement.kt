package li.songe.json5

public data class Json5ResolvedElement(
    override val value: Json5Value,
    val parent: Json5Array,
    val childIndex: Int,
) : Json5ResolvedPath {
    /**
     * An element has no name of its own, so the value itself is the target.
     */
    override val target: Json5AstNode = value
}
