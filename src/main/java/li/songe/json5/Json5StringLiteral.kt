package li.songe.json5

/**
 * value is the decoded string; quote is the quote char it was written in.
 */
public class Json5StringLiteral internal constructor(
    override val range: Json5SourceRange,
    public val value: String,
    public val quote: Char,
    nodeId: Int,
) : Json5Value(range, nodeId)
