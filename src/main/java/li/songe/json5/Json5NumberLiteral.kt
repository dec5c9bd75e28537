/*
 * AST node for a number literal, keeping its unparsed Json5Number text.
 */
package li.songe.json5

class Json5NumberLiteral internal constructor(
    override val range: Json5SourceRange,
    val value: Json5Number,
    nodeId: Int,
) : Json5Value(range, nodeId)
