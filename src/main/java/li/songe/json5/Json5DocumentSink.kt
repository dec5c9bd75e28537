/*
 * Turns parser callbacks into a Json5Document. Token callbacks append to a shared list in call
 * order, and each value callback wraps its range and payload in a node with a sequential id.
 * Because an array or object receives its already-built children, those children always get lower
 * ids than their container. Calling result packages the source, root, collected tokens and
 * diagnostics.
 */
package li.songe.json5

internal class Json5DocumentSink(private val source: String) : Json5ParseSink<Json5Value, Json5Document> {
    private val tokens = mutableListOf<Json5Token>()
    private var nextNodeId = 0

    override fun token(range: Json5SourceRange, kind: Json5TokenKind) {
        tokens += Json5Token(range, kind)
    }

    override fun string(
        range: Json5SourceRange,
        value: String,
        quote: Char,
    ): Json5Value = Json5StringLiteral(range, value, quote, nextId())

    override fun number(
        range: Json5SourceRange,
        value: Json5Number,
    ): Json5Value = Json5NumberLiteral(range, value, nextId())

    override fun boolean(
        range: Json5SourceRange,
        value: Boolean,
    ): Json5Value = Json5BooleanLiteral(range, value, nextId())

    override fun nullValue(range: Json5SourceRange): Json5Value =
        Json5NullLiteral(range, nextId())

    override fun array(
        range: Json5SourceRange,
        elements: List<Json5Value>,
    ): Json5Value = Json5Array(range, elements, nextId())

    override fun objectValue(
        range: Json5SourceRange,
        properties: List<Json5ParsedProperty<Json5Value>>,
    ): Json5Value {
        // Each property spans from its name's start to its value's end, so a name at 3 and a value
        // ending at 10 give 3..10. Properties take ids after their values, and the object takes
        // the id after its last property.
        val propertyNodes = properties.map { property ->
            Json5Property(
                range = Json5SourceRange(
                    start = property.name.range.start,
                    end = property.valueRange.end,
                ),
                name = property.name,
                value = property.value,
                nodeId = nextId(),
            )
        }
        return Json5Object(range, propertyNodes, nextId())
    }

    override fun result(
        root: Json5Value?,
        diagnostics: List<Json5Diagnostic>,
    ): Json5Document = createJson5Document(source, root, tokens, diagnostics)

    /**
     * Returns the current counter, then increments it, so ids start at 0.
     */
    private fun nextId(): Int = nextNodeId.also { nextNodeId += 1 }
}
