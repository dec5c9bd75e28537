package li.songe.json5

/**
 * What the scanner hands the parser: either a token it could read, with its decoded value, or one
 * with the first problem found in it.
 */
internal sealed interface Json5ScannedToken {
    val range: Json5SourceRange
    val kind: Json5TokenKind
}

internal data class Json5ScannedDiagnosticToken(
    override val range: Json5SourceRange,
    override val kind: Json5TokenKind,
    val diagnostic: Json5Diagnostic,
) : Json5ScannedToken

internal sealed interface Json5ScannedValidToken : Json5ScannedToken

/**
 * Punctuation and trivia, which carry no value.
 */
internal data class Json5ScannedSimpleToken(
    override val range: Json5SourceRange,
    override val kind: Json5TokenKind,
) : Json5ScannedValidToken

/**
 * value is the decoded text, escapes resolved; quote is the quote char it was written in.
 */
internal data class Json5ScannedStringToken(
    override val range: Json5SourceRange,
    val value: String,
    val quote: Char,
) : Json5ScannedValidToken {
    override val kind: Json5TokenKind get() = Json5TokenKind.String
}

internal data class Json5ScannedIdentifierToken(
    override val range: Json5SourceRange,
    val value: String,
) : Json5ScannedValidToken {
    override val kind: Json5TokenKind get() = Json5TokenKind.Identifier
}

internal data class Json5ScannedNumberToken(
    override val range: Json5SourceRange,
    val value: Json5Number,
) : Json5ScannedValidToken {
    override val kind: Json5TokenKind get() = Json5TokenKind.Number
}
