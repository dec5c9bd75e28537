/*
 * Base of every syntax-tree node: a source range and an internal id that bound comments use to
 * name their owner.
 */
package li.songe.json5

public sealed class Json5AstNode(
    public open val range: Json5SourceRange,
    internal val nodeId: Int,
)
