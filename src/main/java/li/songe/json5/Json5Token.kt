package li.songe.json5

/**
 * One scanned token of the source, trivia included, in [Json5Document.tokens].
 */
public data class Json5Token(
    val range: Json5SourceRange,
    val kind: Json5TokenKind,
)
