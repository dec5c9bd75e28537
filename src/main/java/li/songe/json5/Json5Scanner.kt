/*
 * Splits a JSON5 source string into tokens one at a time, keeping a single cursor into the text
 * that every scan method moves forward. nextToken picks a scanner from the character under the
 * cursor, and that scanner consumes its lexeme and builds a token whose range runs from the start
 * position to the new cursor. Strings, identifiers and numbers carry their decoded values.
 * Malformed input does not throw: the scanner returns a diagnostic token that keeps the token kind
 * and the first problem found, and scanning can carry on after it.
 */
package li.songe.json5

internal class Json5Scanner(
    private val source: String,
) {
    /**
     * Cursor into source, shared by all scan methods; tokenRange reads it as the exclusive end of
     * the token being built.
     */
    private var index: Int = 0

    companion object {
        /**
         * Used by nextToken to dispatch whitespace runs; it also contains the line break
         * characters, which nextToken catches earlier so they become separate LineBreak tokens.
         */
        val WHITESPACE_CHARS = setOf(
            '\t', '\n', '\u000B', '\u000C', '\r', ' ', '\u00A0', '\u1680', '\u2000', '\u2001',
            '\u2002', '\u2003', '\u2004', '\u2005', '\u2006', '\u2007', '\u2008', '\u2009',
            '\u200A', '\u2028', '\u2029', '\u202F', '\u205F', '\u3000', '\uFEFF',
        )
    }

    fun nextToken(): Json5ScannedToken? {
        if (index >= source.length) {
            return null
        }
        val start = index
        return when (val ch = source[index]) {
            '{' -> fixed(start, Json5TokenKind.LeftBrace)
            '}' -> fixed(start, Json5TokenKind.RightBrace)
            '[' -> fixed(start, Json5TokenKind.LeftBracket)
            ']' -> fixed(start, Json5TokenKind.RightBracket)
            ',' -> fixed(start, Json5TokenKind.Comma)
            ':' -> fixed(start, Json5TokenKind.Colon)
            '\'', '"' -> scanString(start, ch)
            '/' -> scanSlash(start)
            '\n', '\r', '\u2028', '\u2029' -> scanLineBreak(start)
            in WHITESPACE_CHARS -> scanWhitespace(start)
            in '0'..'9', '+', '-', '.' -> scanNumber(start)
            else -> {
                if (ch == '\\' || isIdStartChar(ch)) {
                    scanIdentifier(start)
                } else {
                    // Any other character becomes a one-character Invalid token, so the scan still
                    // moves on.
                    invalidCharacter(start)
                }
            }
        }
    }

    private fun fixed(start: Int, kind: Json5TokenKind): Json5ScannedToken {
        index += 1
        return simpleToken(start, kind)
    }

    private fun scanLineBreak(start: Int): Json5ScannedToken {
        val next = source.getOrNull(index + 1)
        if (source[index] == '\r' && next == '\n') {
            index += 2
        } else {
            index += 1
        }
        return simpleToken(start, Json5TokenKind.LineBreak)
    }

    private fun scanWhitespace(start: Int): Json5ScannedToken {
        // Stops before any character in newLineChars, so a run such as "  \n" yields a Whitespace
        // token for the two spaces and leaves the '\n' for the next call.
        while (index < source.length && source[index] in WHITESPACE_CHARS && source[index] !in newLineChars) {
            index += 1
        }
        return simpleToken(start, Json5TokenKind.Whitespace)
    }

    /**
     * A '/' not followed by '/' or '*' is reported as one unexpected character, and only the slash
     * is consumed.
     */
    private fun scanSlash(start: Int): Json5ScannedToken = when (source.getOrNull(index + 1)) {
        '/' -> {
            index += 2
            // A line comment ends before the line break, which is left to be scanned as its own
            // token.
            while (index < source.length && source[index] !in newLineChars) {
                index += 1
            }
            simpleToken(start, Json5TokenKind.LineComment)
        }
        '*' -> {
            index += 2
            var closed = false
            while (index + 1 < source.length) {
                if (source[index] == '*' && source[index + 1] == '/') {
                    index += 2
                    closed = true
                    break
                }
                index += 1
            }
            if (closed) {
                simpleToken(start, Json5TokenKind.BlockComment)
            } else {
                // An unclosed comment swallows the rest of the input, and its diagnostic is a
                // zero-width range at the end of the source.
                index = source.length
                diagnosticToken(
                    start,
                    Json5TokenKind.BlockComment,
                    diagnostic(
                        code = Json5DiagnosticCode.UnclosedBlockComment,
                        start = source.length,
                        end = source.length,
                        message = "Unclosed block comment",
                    ),
                )
            }
        }
        else -> invalidCharacter(start)
    }

    /**
     * Works in two phases. A fast path scans to the closing quote and takes the value as a
     * substring when there are no escapes. On the first backslash or raw line break it switches to
     * a slow path that decodes character by character. In the slow path the first diagnostic found
     * is kept, and scanning goes on to the closing quote, so the token still covers the whole
     * string.
     */
    private fun scanString(start: Int, quote: Char): Json5ScannedToken {
        index += 1
        val decoded = StringBuilder()
        val simpleStart = index
        while (index < source.length) {
            val ch = source[index]
            when {
                ch == quote -> {
                    val value = source.substring(simpleStart, index)
                    index += 1
                    return stringToken(start, value, quote)
                }
                ch == '\\' || ch == '\n' || ch == '\r' -> break
                else -> index += 1
            }
        }

        // Copies the text scanned by the fast path before decoding resumes at the backslash or
        // line break.
        decoded.append(source, simpleStart, index)
        var diagnostic: Json5Diagnostic? = null
        while (index < source.length) {
            val ch = source[index]
            when {
                ch == quote -> {
                    index += 1
                    return if (diagnostic != null) {
                        diagnosticToken(start, Json5TokenKind.String, diagnostic)
                    } else {
                        stringToken(start, decoded.toString(), quote)
                    }
                }
                // A raw line break ends the token right away without consuming the break, so the
                // next call returns it as a LineBreak token. For example, "'ab" followed by a
                // newline yields a String diagnostic token spanning "'ab".
                ch == '\n' || ch == '\r' -> {
                    diagnostic = diagnostic ?: diagnostic(
                        code = Json5DiagnosticCode.UnclosedString,
                        start = index,
                        end = index + 1,
                        message = "Unescaped line break in string",
                    )
                    return diagnosticToken(start, Json5TokenKind.String, diagnostic)
                }
                ch != '\\' -> {
                    decoded.append(ch)
                    index += 1
                }
                else -> {
                    // Steps past the backslash; if the input ends there, the loop exits with an
                    // Unclosed string diagnostic placed at the end.
                    index += 1
                    if (index >= source.length) {
                        diagnostic = diagnostic ?: diagnostic(
                            code = Json5DiagnosticCode.UnclosedString,
                            start = index,
                            end = index,
                            message = "Unclosed string",
                        )
                        break
                    }
                    when (val escape = source[index]) {
                        'b' -> {
                            decoded.append('\b')
                            index += 1
                        }
                        'f' -> {
                            decoded.append('\u000C')
                            index += 1
                        }
                        'n' -> {
                            decoded.append('\n')
                            index += 1
                        }
                        'r' -> {
                            decoded.append('\r')
                            index += 1
                        }
                        't' -> {
                            decoded.append('\t')
                            index += 1
                        }
                        'v' -> {
                            decoded.append('\u000B')
                            index += 1
                        }
                        '0' -> {
                            decoded.append('\u0000')
                            index += 1
                            // "\0" decodes to NUL only when no digit follows; "\01" is flagged at
                            // the '1', and the '1' is then decoded as an ordinary character.
                            val next = source.getOrNull(index)
                            if (next != null && next in '0'..'9') {
                                diagnostic = diagnostic ?: diagnostic(
                                    code = Json5DiagnosticCode.InvalidEscape,
                                    start = index,
                                    end = index + 1,
                                    message = "A zero escape must not be followed by a digit",
                                )
                            }
                        }
                        'x' -> {
                            index += 1
                            // On a short escape, the decoded character is skipped but the digits
                            // already read stay consumed. For example, "\x4G" flags the 'G', which
                            // is then decoded as an ordinary character.
                            val parsed = readHexEscape(2)
                            diagnostic = diagnostic ?: parsed.second
                            parsed.first?.let(decoded::append)
                        }
                        'u' -> {
                            index += 1
                            val parsed = readHexEscape(4)
                            diagnostic = diagnostic ?: parsed.second
                            parsed.first?.let(decoded::append)
                        }
                        '\n' -> index += 1
                        '\r' -> {
                            index += 1
                            if (source.getOrNull(index) == '\n') {
                                index += 1
                            }
                        }
                        '\u2028', '\u2029' -> index += 1
                        in '1'..'9' -> {
                            diagnostic = diagnostic ?: diagnostic(
                                code = Json5DiagnosticCode.InvalidEscape,
                                start = index,
                                end = index + 1,
                                message = "Invalid numeric escape",
                            )
                            index += 1
                        }
                        '\'', '"', '\\' -> {
                            decoded.append(escape)
                            index += 1
                        }
                        else -> {
                            decoded.append(escape)
                            index += 1
                        }
                    }
                }
            }
        }

        // Reached when the input ends before a closing quote; an earlier diagnostic, such as one
        // from a trailing backslash, takes priority over this one.
        diagnostic = diagnostic ?: diagnostic(
            code = Json5DiagnosticCode.UnclosedString,
            start = source.length,
            end = source.length,
            message = "Unclosed string",
        )
        return diagnosticToken(start, Json5TokenKind.String, diagnostic)
    }

    /**
     * Consumes up to length hex digits. It returns the decoded character, or null with an
     * InvalidEscape diagnostic that points at the first non-hex character, or at a zero-width
     * range at the end of the input.
     */
    private fun readHexEscape(length: Int): Pair<Char?, Json5Diagnostic?> {
        val hexStart = index
        var count = 0
        while (count < length && index < source.length && isHexDigit(source[index])) {
            index += 1
            count += 1
        }
        if (count != length) {
            return null to diagnostic(
                code = Json5DiagnosticCode.InvalidEscape,
                start = index,
                end = if (index < source.length) index + 1 else index,
                message = "Invalid hexadecimal escape",
            )
        }
        return source.substring(hexStart, index).toInt(16).toChar() to null
    }

    /**
     * Like scanString, a fast path returns a substring for plain identifiers. A backslash switches
     * to decoding, where each character, escaped or not, must pass the start rule if it is first
     * and the continue rule otherwise.
     */
    private fun scanIdentifier(start: Int): Json5ScannedToken {
        val decoded = StringBuilder()
        var diagnostic: Json5Diagnostic? = null
        var first = true

        if (source[index] != '\\') {
            index += 1
            while (index < source.length && isIdContinueChar(source[index])) {
                index += 1
            }
            // With no backslash after the plain run, the whole identifier is its source text.
            if (source.getOrNull(index) != '\\') {
                return identifierToken(start, source.substring(start, index))
            }
            decoded.append(source, start, index)
            first = false
        }

        while (index < source.length) {
            val ch: Char
            if (source[index] == '\\') {
                val parsed = readIdentifierEscape()
                diagnostic = diagnostic ?: parsed.second
                // A failed escape ends the identifier; its diagnostic is kept, and the cursor
                // stays where the escape reader stopped.
                ch = parsed.first ?: break
            } else if (if (first) isIdStartChar(source[index]) else isIdContinueChar(source[index])) {
                ch = source[index]
                index += 1
            } else {
                break
            }

            if (if (first) !isIdStartChar(ch) else !isIdContinueChar(ch)) {
                diagnostic = diagnostic ?: diagnostic(
                    code = Json5DiagnosticCode.InvalidIdentifier,
                    start = start,
                    end = index,
                    message = "Invalid identifier character",
                )
            }
            decoded.append(ch)
            first = false
        }

        // No character was decoded. The cursor is advanced if it has not moved, so the scanner
        // cannot return a zero-length token and stall.
        if (first) {
            if (index == start) {
                index += 1
            }
            diagnostic = diagnostic ?: diagnostic(
                code = Json5DiagnosticCode.InvalidIdentifier,
                start = start,
                end = index,
                message = "Invalid identifier",
            )
        }

        return if (diagnostic != null) {
            diagnosticToken(start, Json5TokenKind.Identifier, diagnostic)
        } else {
            identifierToken(start, decoded.toString())
        }
    }

    private fun readIdentifierEscape(): Pair<Char?, Json5Diagnostic?> {
        val start = index
        index += 1
        if (source.getOrNull(index) != 'u') {
            return null to diagnostic(
                code = Json5DiagnosticCode.InvalidIdentifier,
                start = start,
                end = index,
                message = "Identifier escapes must use Unicode syntax",
            )
        }
        index += 1
        val parsed = readHexEscape(4)
        // copy keeps the range and message of the hex diagnostic and replaces only its code.
        return parsed.first to parsed.second?.copy(code = Json5DiagnosticCode.InvalidIdentifier)
    }

    private fun scanNumber(start: Int): Json5ScannedToken {
        var diagnostic: Json5Diagnostic? = null
        if (source[index] == '+' || source[index] == '-') {
            index += 1
        }

        when {
            matchesAt(index, "Infinity") -> {
                index += "Infinity".length
                // A '+' sign is dropped and a '-' kept, so "+Infinity" gives "Infinity" and "-NaN"
                // gives "-NaN".
                return numberToken(start, Json5Number(source.substring(start, index).removePrefix("+")))
            }
            matchesAt(index, "NaN") -> {
                index += "NaN".length
                return numberToken(start, Json5Number(source.substring(start, index).removePrefix("+")))
            }
        }

        val first = source.getOrNull(index)
        val second = source.getOrNull(index + 1)
        // Hex literals are converted to a decimal string; a leading '-' is re-applied, while a
        // leading '+' is dropped because only '-' is tested.
        if (first == '0' && (second == 'x' || second == 'X')) {
            index += 2
            val hexStart = index
            while (index < source.length && isHexDigit(source[index])) {
                index += 1
            }
            if (hexStart == index) {
                diagnostic = diagnostic(
                    code = Json5DiagnosticCode.InvalidNumber,
                    start = index,
                    end = if (index < source.length) index + 1 else index,
                    message = "Hexadecimal number requires at least one digit",
                )
            }
            return if (diagnostic != null) {
                diagnosticToken(start, Json5TokenKind.Number, diagnostic)
            } else {
                val decimal = hexToDecimalString(source.substring(hexStart, index))
                numberToken(start, Json5Number(if (source[start] == '-') "-$decimal" else decimal))
            }
        }

        val integerStart = index
        while (isDigit(source.getOrNull(index))) {
            index += 1
        }
        val integerLength = index - integerStart
        // A multi-digit integer part starting with '0' is flagged at the second digit; for
        // example, "007" flags the first '7'... rather, the second '0', while a single "0" is
        // accepted.
        if (integerLength > 1 && source[integerStart] == '0') {
            diagnostic = diagnostic(
                code = Json5DiagnosticCode.InvalidNumber,
                start = integerStart + 1,
                end = integerStart + 2,
                message = "Decimal numbers must not contain a leading zero",
            )
        }
        var fractionDigits = 0
        if (source.getOrNull(index) == '.') {
            index += 1
            val fractionStart = index
            while (isDigit(source.getOrNull(index))) {
                index += 1
            }
            fractionDigits = index - fractionStart
        }
        // Rejects text with no digits before or after the dot, such as "+", "-" or ".", over the
        // whole range scanned so far.
        if (integerLength == 0 && fractionDigits == 0) {
            diagnostic = diagnostic ?: diagnostic(Json5DiagnosticCode.InvalidNumber, start, index, "Invalid number")
        }
        if (isPowerStartChar(source.getOrNull(index))) {
            index += 1
            if (source.getOrNull(index) == '+' || source.getOrNull(index) == '-') {
                index += 1
            }
            val exponentStart = index
            while (isDigit(source.getOrNull(index))) {
                index += 1
            }
            // For "1e" or "1e+", the exponent marker and sign are consumed and a zero-width
            // diagnostic is placed where a digit was expected.
            if (exponentStart == index) {
                diagnostic = diagnostic ?: diagnostic(
                    code = Json5DiagnosticCode.InvalidNumber,
                    start = index,
                    end = index,
                    message = "Exponent requires at least one digit",
                )
            }
        }

        return if (diagnostic != null) {
            diagnosticToken(start, Json5TokenKind.Number, diagnostic)
        } else {
            numberToken(start, Json5Number(normalizeDecimal(start, index)))
        }
    }

    /**
     * Gives a canonical decimal text. A leading '+' is removed, a bare leading or trailing dot is
     * filled in or dropped, and the exponent is removed when the mantissa is exactly zero. For
     * example, "+.5" becomes "0.5", "1.e2" becomes "1e2", "-.5e3" becomes "-0.5e3", and "0e5"
     * becomes "0".
     */
    private fun normalizeDecimal(start: Int, end: Int): String {
        var raw = source.substring(start, end)
        if (raw.startsWith('+')) {
            raw = raw.substring(1)
        }
        val exponentIndex = raw.indexOfFirst { it == 'e' || it == 'E' }
        val exponent = if (exponentIndex >= 0) raw.substring(exponentIndex) else ""
        var mantissa = if (exponentIndex >= 0) raw.substring(0, exponentIndex) else raw
        if (mantissa.endsWith('.')) {
            mantissa = mantissa.substring(0, mantissa.lastIndex)
        }
        // Must run before the "-." test below; "-.5" does not start with '.', so it is handled by
        // that test instead.
        if (mantissa.startsWith('.')) {
            mantissa = "0$mantissa"
        }
        if (mantissa.startsWith("-.")) {
            mantissa = "-0" + mantissa.substring(1)
        }
        return if ((mantissa == "0" || mantissa == "-0") && exponent.isNotEmpty()) mantissa else mantissa + exponent
    }

    private fun invalidCharacter(start: Int): Json5ScannedToken {
        index += 1
        return diagnosticToken(
            start = start,
            kind = Json5TokenKind.Invalid,
            diagnostic = diagnostic(
                code = Json5DiagnosticCode.UnexpectedCharacter,
                start = start,
                end = index,
                message = "Unexpected character",
            ),
        )
    }

    /**
     * Compares characters in place without building a substring; it returns false when the word
     * would run past the end.
     */
    private fun matchesAt(start: Int, value: String): Boolean {
        if (start + value.length > source.length) return false
        for (offset in value.indices) {
            if (source[start + offset] != value[offset]) return false
        }
        return true
    }

    private fun simpleToken(start: Int, kind: Json5TokenKind) =
        Json5ScannedSimpleToken(range = tokenRange(start), kind = kind)

    private fun stringToken(start: Int, value: String, quote: Char) =
        Json5ScannedStringToken(range = tokenRange(start), value = value, quote = quote)

    private fun identifierToken(start: Int, value: String) =
        Json5ScannedIdentifierToken(range = tokenRange(start), value = value)

    private fun numberToken(start: Int, value: Json5Number) =
        Json5ScannedNumberToken(range = tokenRange(start), value = value)

    private fun diagnosticToken(start: Int, kind: Json5TokenKind, diagnostic: Json5Diagnostic) =
        Json5ScannedDiagnosticToken(range = tokenRange(start), kind = kind, diagnostic = diagnostic)

    private fun tokenRange(start: Int) = Json5SourceRange(start, index)

    private fun diagnostic(
        code: Json5DiagnosticCode,
        start: Int,
        end: Int,
        message: String,
    ) = Json5Diagnostic(code = code, range = Json5SourceRange(start, end), message = message)
}
