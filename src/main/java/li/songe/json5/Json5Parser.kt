/*
 * Turns Json5Scanner's tokens into values built by a Json5ParseSink, keeping a stack of open
 * object and array frames whose state machines decide what each token means. parse drives the
 * loop: trivia only goes to the sink, and other tokens go through consume, which returns false to
 * ask for the same token again after a recovery step changed the frame state. Finished values flow
 * through acceptValue into the enclosing frame or become root. In strict mode the first diagnostic
 * throws Json5ParseException; otherwise diagnostics pile up, parsing goes on, and unclosed
 * containers are closed at end of input.
 */
package li.songe.json5

internal class Json5Parser<V : Any, R>(
    private val source: String,
    private val strict: Boolean,
    private val sink: Json5ParseSink<V, R>,
) {
    private val scanner = Json5Scanner(source)
    private val diagnostics = mutableListOf<Json5Diagnostic>()
    /**
     * Stack of open containers; the last entry is the innermost one and gets the next token.
     */
    private val frames = mutableListOf<Json5ParseFrame<V>>()
    /**
     * Set at most once: after it is set with no frames open, consume reports further tokens
     * instead of parsing them.
     */
    private var root: V? = null

    fun parse(): R {
        while (true) {
            // A null token means end of input.
            when (val scanned = scanner.nextToken()) {
                null -> break
                is Json5ScannedDiagnosticToken -> {
                    // Bad tokens still reach the sink so it sees every range, but they never enter
                    // the state machines.
                    sink.token(scanned.range, scanned.kind)
                    report(scanned.diagnostic)
                }

                is Json5ScannedValidToken -> {
                    sink.token(scanned.range, scanned.kind)
                    // consume returns false when the token has to be handled again after recovery
                    if (!scanned.kind.isTrivia()) while (!consume(scanned)) { }
                }
            }
        }
        // Closing leftover frames first lets an unclosed top-level container still become root
        // before the empty check below.
        finishOpenContainers()
        // Empty or trivia-only input gets a zero-width diagnostic at the end of the source.
        if (root == null) {
            report(
                diagnostic(
                    Json5DiagnosticCode.ExpectedValue,
                    source.length,
                    source.length,
                    "Expected a JSON5 value",
                )
            )
        }
        return sink.result(root, diagnostics)
    }

    private fun consume(token: Json5ScannedValidToken): Boolean = when (val frame = frames.lastOrNull()) {
        null -> {
            // Extra tokens after the root are reported and dropped; returning true stops them from
            // being retried.
            if (root != null) {
                report(unexpected(token.range, "Unexpected token after root value"))
                true
            } else {
                consumeValue(token)
            }
        }

        is Json5ObjectFrame -> consumeObject(token, frame)
        is Json5ArrayFrame -> consumeArray(token, frame)
    }

    /**
     * Object states cycle PropertyOrEnd, Colon, Value, CommaOrEnd, then back to PropertyOrEnd
     * after a comma.
     */
    private fun consumeObject(token: Json5ScannedValidToken, frame: Json5ObjectFrame<V>): Boolean {
        val range = token.range
        return when (frame.state) {
            Json5ObjectState.PropertyOrEnd -> when (token.kind) {
                Json5TokenKind.RightBrace -> {
                    closeObject(frame, range.end)
                    true
                }

                // Returns false, so after this object closes the ']' is fed to the outer frame;
                // for "[{]" the array then closes cleanly.
                Json5TokenKind.RightBracket -> closeMismatched(range, "Expected '}'")
                // A stray comma, as in "{,", is reported and skipped without changing state.
                Json5TokenKind.Comma -> {
                    report(expectedProperty(range))
                    true
                }

                else -> {
                    val name = propertyName(token)
                    // Numbers, brackets and colons can't name a property; they are reported and
                    // dropped while the state stays PropertyOrEnd.
                    if (name == null) {
                        report(expectedProperty(range))
                    } else {
                        frame.propertyName = name
                        frame.state = Json5ObjectState.Colon
                    }
                    true
                }
            }

            Json5ObjectState.Colon -> if (token.kind == Json5TokenKind.Colon) {
                frame.state = Json5ObjectState.Value
                true
            } else {
                report(
                    diagnostic(
                        Json5DiagnosticCode.ExpectedColon,
                        range.start,
                        range.start,
                        "Expected ':' after property name",
                    )
                )
                frame.state = Json5ObjectState.Value
                false
            }

            // A closer or comma here means the value is missing; the pending name is cleared so no
            // property is recorded for it.
            Json5ObjectState.Value -> when (token.kind) {
                Json5TokenKind.RightBrace -> {
                    report(expectedValue(range.start, range.start))
                    frame.propertyName = null
                    closeObject(frame, range.end)
                    true
                }

                Json5TokenKind.RightBracket -> {
                    report(expectedValue(range.start, range.start))
                    frame.propertyName = null
                    closeMismatched(range, "Expected '}'")
                }

                Json5TokenKind.Comma -> {
                    report(expectedValue(range.start, range.start))
                    frame.propertyName = null
                    frame.state = Json5ObjectState.PropertyOrEnd
                    true
                }

                else -> consumeValue(token)
            }

            Json5ObjectState.CommaOrEnd -> when (token.kind) {
                Json5TokenKind.RightBrace -> {
                    closeObject(frame, range.end)
                    true
                }

                Json5TokenKind.RightBracket -> closeMismatched(range, "Expected ',' or '}'")
                // Moving to PropertyOrEnd lets a following '}' close the object, which is how a
                // trailing comma is accepted.
                Json5TokenKind.Comma -> {
                    frame.state = Json5ObjectState.PropertyOrEnd
                    true
                }

                else -> {
                    // Missing comma: the token is retried as the next property name, so "{a:1
                    // b:2}" still yields both properties.
                    report(expectedCommaOrEnd(range, "Expected ',' or '}'"))
                    frame.state = Json5ObjectState.PropertyOrEnd
                    false
                }
            }
        }
    }

    /**
     * Array states alternate ValueOrEnd and CommaOrEnd; a comma returns to ValueOrEnd, so "[1,]"
     * closes without error.
     */
    private fun consumeArray(token: Json5ScannedValidToken, frame: Json5ArrayFrame<V>): Boolean {
        val range = token.range
        return when (frame.state) {
            Json5ArrayState.ValueOrEnd -> when (token.kind) {
                Json5TokenKind.RightBracket -> {
                    closeArray(frame, range.end)
                    true
                }

                Json5TokenKind.RightBrace -> closeMismatched(range, "Expected ']'")
                // An extra comma, as in "[1,,2]", is reported and no element is added for the gap.
                Json5TokenKind.Comma -> {
                    report(expectedValue(range.start, range.start))
                    true
                }

                else -> consumeValue(token)
            }

            Json5ArrayState.CommaOrEnd -> when (token.kind) {
                Json5TokenKind.RightBracket -> {
                    closeArray(frame, range.end)
                    true
                }

                Json5TokenKind.RightBrace -> closeMismatched(range, "Expected ',' or ']'")
                Json5TokenKind.Comma -> {
                    frame.state = Json5ArrayState.ValueOrEnd
                    true
                }

                else -> {
                    // Missing comma: the token is retried as the next element, so "[1 2]" yields
                    // two elements.
                    report(expectedCommaOrEnd(range, "Expected ',' or ']'"))
                    frame.state = Json5ArrayState.ValueOrEnd
                    false
                }
            }
        }
    }

    /**
     * Scalars are built by the sink and attached at once; an opening bracket only pushes a frame,
     * and its value is attached when closeObject or closeArray pops it.
     */
    private fun consumeValue(token: Json5ScannedValidToken): Boolean {
        val range = token.range
        when (token) {
            is Json5ScannedStringToken -> acceptValue(sink.string(range, token.value, token.quote), range)
            is Json5ScannedNumberToken -> acceptValue(sink.number(range, token.value), range)
            is Json5ScannedIdentifierToken -> when (token.value) {
                "null" -> acceptValue(sink.nullValue(range), range)
                "true" -> acceptValue(sink.boolean(range, true), range)
                "false" -> acceptValue(sink.boolean(range, false), range)
                "Infinity", "NaN" -> acceptValue(sink.number(range, Json5Number(token.value)), range)
                else -> return reportExpectedValue(range)
            }

            is Json5ScannedSimpleToken -> when (token.kind) {
                // The container's value is attached later, when closeObject or closeArray pops
                // this frame.
                Json5TokenKind.LeftBrace -> frames += Json5ObjectFrame(range.start)
                Json5TokenKind.LeftBracket -> frames += Json5ArrayFrame(range.start)
                // Only reachable at top level, since both frame types handle closers before
                // calling here; the stray closer is reported and dropped.
                Json5TokenKind.RightBrace,
                Json5TokenKind.RightBracket,
                    -> report(
                    diagnostic(
                        Json5DiagnosticCode.MismatchedClosingToken,
                        range.start,
                        range.end,
                        "Unexpected closing token",
                    )
                )

                else -> return reportExpectedValue(range)
            }
        }
        // Every path here counts as consumed, so consumeValue never asks for a retry.
        return true
    }

    /**
     * Identifiers and strings of either quote can name a property; style records which form was
     * used, and any other token gives null.
     */
    private fun propertyName(token: Json5ScannedValidToken): Json5PropertyName? = when (token) {
        is Json5ScannedIdentifierToken -> Json5PropertyName(
            value = token.value,
            style = Json5PropertyNameStyle.Identifier,
            range = token.range,
        )

        is Json5ScannedStringToken -> Json5PropertyName(
            value = token.value,
            style = if (token.quote == '\'') {
                Json5PropertyNameStyle.SingleQuoted
            } else {
                Json5PropertyNameStyle.DoubleQuoted
            },
            range = token.range,
        )

        else -> null
    }

    /**
     * Attaches a finished value to the innermost frame, or makes it root when no frame is open,
     * and moves that frame to its comma-or-end state.
     */
    private fun acceptValue(value: V, range: Json5SourceRange) {
        when (val frame = frames.lastOrNull()) {
            null -> root = value
            is Json5ArrayFrame -> {
                frame.elements += value
                frame.state = Json5ArrayState.CommaOrEnd
            }

            is Json5ObjectFrame -> {
                val name = frame.propertyName
                // Without a pending name the value is reported and discarded.
                if (name == null) {
                    report(expectedProperty(range))
                    return
                }
                frame.properties += Json5ParsedProperty(
                    name = name,
                    value = value,
                    valueRange = range,
                )
                // Clearing the name keeps it from being reused for a later value.
                frame.propertyName = null
                frame.state = Json5ObjectState.CommaOrEnd
            }
        }
    }

    private fun closeObject(frame: Json5ObjectFrame<V>, end: Int) {
        // The frame is popped before acceptValue so the finished object goes to the parent frame
        // instead of into itself.
        frames.removeAt(frames.lastIndex)
        val range = Json5SourceRange(frame.start, end)
        acceptValue(sink.objectValue(range, frame.properties), range)
    }

    private fun closeArray(frame: Json5ArrayFrame<V>, end: Int) {
        frames.removeAt(frames.lastIndex)
        val range = Json5SourceRange(frame.start, end)
        acceptValue(sink.array(range, frame.elements), range)
    }

    /**
     * Closes the innermost frame at the bad token's start, leaving the token out of the range, and
     * returns false so the token is retried against the parent.
     */
    private fun closeMismatched(range: Json5SourceRange, expected: String): Boolean {
        report(
            diagnostic(
                Json5DiagnosticCode.MismatchedClosingToken,
                range.start,
                range.end,
                expected,
            )
        )
        when (val frame = frames.last()) {
            is Json5ObjectFrame -> closeObject(frame, range.start)
            is Json5ArrayFrame -> closeArray(frame, range.start)
        }
        return false
    }

    /**
     * Closes frames innermost first at source.length; each closed value goes into its parent, so
     * the outermost one ends up as root.
     */
    private fun finishOpenContainers() {
        while (frames.isNotEmpty()) {
            val frame = frames.last()
            val message = when (frame) {
                is Json5ObjectFrame -> "Unclosed object"
                is Json5ArrayFrame -> "Unclosed array"
            }
            report(
                diagnostic(
                    Json5DiagnosticCode.UnclosedContainer,
                    source.length,
                    source.length,
                    message,
                )
            )
            when (frame) {
                is Json5ObjectFrame -> closeObject(frame, source.length)
                is Json5ArrayFrame -> closeArray(frame, source.length)
            }
        }
    }

    /**
     * Returns true: the bad token is dropped, not retried.
     */
    private fun reportExpectedValue(range: Json5SourceRange): Boolean {
        report(expectedValue(range.start, range.end))
        return true
    }

    private fun report(diagnostic: Json5Diagnostic) {
        // Because strict mode throws here, the recovery branches above only run when parsing
        // leniently.
        if (strict) throw Json5ParseException(diagnostic) else diagnostics += diagnostic
    }

    private fun expectedValue(start: Int, end: Int) =
        diagnostic(Json5DiagnosticCode.ExpectedValue, start, end, "Expected a JSON5 value")

    private fun expectedProperty(range: Json5SourceRange) =
        diagnostic(Json5DiagnosticCode.ExpectedProperty, range.start, range.end, "Expected an object property")

    /**
     * Zero-width at the token's start, where the missing comma or closer belongs.
     */
    private fun expectedCommaOrEnd(range: Json5SourceRange, message: String) =
        diagnostic(Json5DiagnosticCode.ExpectedCommaOrEnd, range.start, range.start, message)

    private fun unexpected(range: Json5SourceRange, message: String) =
        diagnostic(Json5DiagnosticCode.UnexpectedToken, range.start, range.end, message)

    private fun diagnostic(code: Json5DiagnosticCode, start: Int, end: Int, message: String) =
        Json5Diagnostic(code, Json5SourceRange(start, end), message)
}
