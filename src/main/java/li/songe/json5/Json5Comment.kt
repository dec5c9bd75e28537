/*
 * A bound comment: its kind, the text between its delimiters, its placement, the owner node id and
 * its slot.
 */
package li.songe.json5

public class Json5Comment internal constructor(
    public val range: Json5SourceRange,
    public val kind: Json5CommentKind,
    public val content: String,
    public val placement: Json5CommentPlacement,
    internal val ownerNodeId: Int?,
    internal val slot: Json5CommentSlot,
)
