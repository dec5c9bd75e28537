package li.songe.json5

/**
 * Array value with its elements in source order.
 */
public class Json5Array internal constructor(
    override val range: Json5SourceRange,
    public val elements: List<Json5Value>,
    nodeId: Int,
) : Json5Value(range, nodeId)
