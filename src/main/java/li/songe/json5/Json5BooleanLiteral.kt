/*
 * Syntax-tree leaf for a true or false literal, with its source range.
 */
package li.songe.json5

public class Json5BooleanLiteral(
    override val range: Json5SourceRange,
    public val value: Boolean,
    nodeId: Int,
) : Json5Value(range, nodeId)
