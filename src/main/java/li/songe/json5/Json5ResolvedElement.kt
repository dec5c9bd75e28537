package li.songe.json5

public data class Json5ResolvedElement(
    override val value: Json5Value,
    val parent: Json5Array,
    val childIndex: Int,
) : Json5ResolvedPath {
    /**
     * The cast fails at construction if the value is not a Json5AstNode.
     */
    override val target: Json5AstNode = value as Json5AstNode
}
