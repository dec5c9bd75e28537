/*
 * Property node holding its parsed name, value, source range and node id.
 */
package li.songe.json5

public class Json5Property(
    override val range: Json5SourceRange,
    public val name: Json5PropertyName,
    public val value: Json5Value,
    nodeId: Int,
) : Json5AstNode(range, nodeId)
