/*
 * Resolved object member; its target is the whole property node, not only the value.
 */
package li.songe.json5

public data class Json5ResolvedProperty(
    override val value: Json5Value,
    val parent: Json5Object,
    val property: Json5Property,
    val childIndex: Int,
) : Json5ResolvedPath {
    override val target: Json5AstNode = property
}
