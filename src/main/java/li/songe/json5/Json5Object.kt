/*
 * AST object node that iterates its properties in list order.
 */
package li.songe.json5

class Json5Object internal constructor(
    override val range: Json5SourceRange,
    val properties: List<Json5Property>,
    nodeId: Int,
) : Json5Value(range, nodeId), Iterable<Json5Property> {
    override fun iterator(): Iterator<Json5Property> = properties.iterator()
}
