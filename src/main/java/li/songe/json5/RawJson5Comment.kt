package li.songe.json5

/**
 * A comment token before it is bound to a node; content leaves out the comment markers.
 */
internal data class RawJson5Comment(
    val range: Json5SourceRange,
    val kind: Json5CommentKind,
    val content: String,
    val slot: Json5CommentSlot,
)
