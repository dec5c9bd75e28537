/*
 * Holds two lists of AST nodes, named for ordering by start and by end.
 */
package li.songe.json5

internal data class Json5NodeOrders(
    val byStart: List<Json5AstNode>,
    val byEnd: List<Json5AstNode>,
)
