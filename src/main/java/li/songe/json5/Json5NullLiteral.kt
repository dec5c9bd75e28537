/*
 * AST node for a null literal, carrying only its source range and node id.
 */
package li.songe.json5

class Json5NullLiteral internal constructor(
    override val range: Json5SourceRange,
    nodeId: Int,
) : Json5Value(range, nodeId)
