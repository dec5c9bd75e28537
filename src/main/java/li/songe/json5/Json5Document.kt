package li.songe.json5

import kotlinx.serialization.json.JsonElement

public class Json5Document internal constructor(
    public val source: String,
    public val root: Json5Value?,
    public val tokens: List<Json5Token>,
    public val diagnostics: List<Json5Diagnostic>,
    public val comments: List<Json5Comment>,
) {
    /**
     * Any diagnostic makes the document invalid, even when a root was recovered.
     */
    public val isValid: Boolean get() = diagnostics.isEmpty() && root != null

    @Suppress("RedundantModalityModifier", "RedundantVisibilityModifier")
    public final fun requireValid(): Json5Document = apply { requireRoot() }

    @Suppress("RedundantModalityModifier", "RedundantVisibilityModifier")
    public final fun toJsonElement(): JsonElement = requireRoot().toJsonElement()

    private fun requireRoot(): Json5Value {
        // Only the first diagnostic is thrown; the rest stay in diagnostics.
        diagnostics.firstOrNull()?.let { throw Json5ParseException(it) }
        // No root and no diagnostics: reports an empty range at the end. Example: for a source of
        // length 7 the range is 7..7.
        return root ?: throw Json5ParseException(
            Json5Diagnostic(
                code = Json5DiagnosticCode.ExpectedValue,
                range = source.length.let { Json5SourceRange(it, it) },
                message = "Expected a JSON5 value",
            ),
        )
    }

    public fun text(range: Json5SourceRange): String {
        // Only the end is checked here. A bad start makes substring throw instead.
        require(range.end <= source.length) { "range ends outside of the document" }
        return source.substring(range.start, range.end)
    }

    public fun text(node: Json5AstNode): String = text(node.range)

    public fun commentsOf(
        node: Json5AstNode,
        placement: Json5CommentPlacement? = null,
    ): List<Json5Comment> = comments.filter {
        it.ownerNodeId == node.nodeId && (placement == null || it.placement == placement)
    }

    public fun findNodeAt(offset: Int): Json5AstNode? {
        // An offset equal to source.length returns null.
        if (offset !in source.indices) return null
        var current: Json5AstNode = root?.takeIf { offset in it.range } ?: return null
        while (true) {
            val next = when (current) {
                is Json5Object -> current.properties.childAt(offset)
                is Json5Array -> current.elements.childAt(offset)
                is Json5Property -> current.value.takeIf { offset in it.range }
                else -> null
            }
            // No child contains the offset, so current is the innermost match.
            if (next == null) return current
            current = next
        }
    }
}
