/*
 * Result of resolving a path: the value found and the node it targets.
 */
package li.songe.json5

public sealed interface Json5ResolvedPath {
    public val value: Json5Value

    public val target: Json5AstNode
}
