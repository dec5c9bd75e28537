package li.songe.json5

/**
 * A value of the tree: an object, array, string, number, boolean or null literal.
 */
public sealed class Json5Value(
    range: Json5SourceRange,
    nodeId: Int,
) : Json5AstNode(range, nodeId)
