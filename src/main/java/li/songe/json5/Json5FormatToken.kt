/*
 * Models the tokens a formatter handles. Source points at a range of input text, Comment maps a
 * parsed comment's kind to a token kind, and SyntheticComma is a comma that has no range.
 */
package li.songe.json5

internal sealed interface Json5FormatToken {
    val kind: Json5TokenKind

    data class Source(override val kind: Json5TokenKind, val range: Json5SourceRange) : Json5FormatToken
    data class Comment(val value: Json5Comment) : Json5FormatToken {
        override val kind =
            when (value.kind) {
                Json5CommentKind.Line -> Json5TokenKind.LineComment
                Json5CommentKind.Block -> Json5TokenKind.BlockComment
            }
    }

    data object SyntheticComma : Json5FormatToken {
        override val kind = Json5TokenKind.Comma
    }
}
