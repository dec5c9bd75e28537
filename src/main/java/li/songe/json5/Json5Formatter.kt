/*
 * Reformats a parsed JSON5 document by throwing away its original spacing and rebuilding it around
 * the significant tokens and comments. Tokens and comments are merged by start offset, and
 * trailing commas are added or removed by policy. Each item is then emitted with whitespace chosen
 * by whitespaceBefore, from the item before it, the current nesting depth and the comment slot.
 * String values and property keys can be re-quoted through a map keyed by source range. The line
 * separator is either detected or fixed by config, and the final newline is settled last.
 */
package li.songe.json5

fun formatJson5Document(document: Json5Document, config: Json5FormatConfig): String {
    // With Preserve, the separator is the first line break found in the source, or "\n" when there
    // is none.
    val lineSeparator = selectLineSeparator(document.source, config.lineSeparator)
    // This is read from the original source, because the rebuilt text has its trailing line breaks
    // stripped later.
    val originalFinalNewline = endsWithLineBreak(document.source)
    val literalReplacements = collectLiteralReplacements(document, config)
    // Tokens whose kind is trivia are dropped, so all spacing in the output comes from
    // whitespaceBefore, while comments are placed back among the tokens by start offset.
    val tokens = (document.tokens
        .asSequence()
        .filterNot { it.kind.isTrivia() }
        .map { it.range.start to Json5FormatToken.Source(it.kind, it.range) } +
            document.comments.map { it.range.start to Json5FormatToken.Comment(it) })
        .sortedBy { it.first }
        .map { it.second }
        .toMutableList()
    // This must run before the emit loop, because it inserts SyntheticComma entries into the list
    // and removes commas from it.
    applyTrailingCommaPolicy(tokens, config.trailingComma)
    val result = StringBuilder(document.source.length)
    var depth = 0
    // Index i holds the indent unit repeated i times, and formatJson5DocumentIndent grows the list
    // lazily.
    val indentCache = mutableListOf("")
    var previous: Json5FormatToken? = null
    for (token in tokens) {
        // Depth drops before the whitespace is computed, so a closer lines up with its opener; in
        // "{a:1}" the "}" is indented at depth 0.
        if (token.kind.isClosingToken()) {
            depth -= 1
        }
        previous?.let { prev ->
            result.append(whitespaceBefore(prev, token, depth, { depth -> formatJson5DocumentIndent(indentCache, config, depth) }, lineSeparator))
        }
        when (token) {
            is Json5FormatToken.Source -> {
                // A replacement applies only when its range matches exactly; any other token is
                // copied verbatim from the source.
                val replacement = literalReplacements[token.range]
                if (replacement == null) {
                    result.append(document.source, token.range.start, token.range.end)
                } else {
                    result.append(replacement)
                }
            }
            is Json5FormatToken.Comment -> result.append(document.source, token.value.range.start, token.value.range.end)
            // A synthetic comma has no source range, so a literal comma is written.
            Json5FormatToken.SyntheticComma -> result.append(',')
        }
        if (token.kind.isOpeningToken()) {
            depth += 1
        }
        previous = token
    }
    var text = result.toString()
    val finalNewline = when (config.finalNewline) {
        Json5FinalNewline.Preserve -> originalFinalNewline
        Json5FinalNewline.Always -> true
        Json5FinalNewline.Never -> false
    }
    // Line breaks are stripped and at most one is added back, so a source ending in "\n\n" under
    // Preserve ends with a single separator.
    text = text.stripFinalLineBreaks()
    if (finalNewline) {
        text += lineSeparator
    }
    return text
}

private fun collectLiteralReplacements(
    document: Json5Document,
    config: Json5FormatConfig,
): Map<Json5SourceRange, String> {
    // Without a quote strategy or a root, every literal keeps its source spelling.
    val quoteStrategy = config.quoteStrategy ?: return emptyMap()
    val root = document.root ?: return emptyMap()
    val encoderConfig = Json5EncoderConfig(
        quoteStrategy = quoteStrategy,
        unquotedKey = config.unquotedKey,
    )
    val replacements = mutableMapOf<Json5SourceRange, String>()
    // Children are pushed in reverse so they pop in document order, and the walk uses an explicit
    // stack instead of recursion.
    val stack = mutableListOf<Json5AstNode>(root)
    while (stack.isNotEmpty()) {
        when (val node = stack.pop()) {
            is Json5Object -> for (index in node.properties.indices.reversed()) {
                stack.add(node.properties[index])
            }
            is Json5Array -> for (index in node.elements.indices.reversed()) {
                stack.add(node.elements[index])
            }
            is Json5Property -> {
                // The key is rewritten under its name range using the unquotedKey setting, and the
                // value is then walked separately.
                replacements[node.name.range] = stringifyKey(node.name.value, encoderConfig)
                stack.add(node.value)
            }
            is Json5StringLiteral -> replacements[node.range] = stringifyString(node.value, quoteStrategy)
            is Json5BooleanLiteral, is Json5NullLiteral, is Json5NumberLiteral -> Unit
        }
    }
    return replacements
}

private fun applyTrailingCommaPolicy(
    tokens: MutableList<Json5FormatToken>,
    policy: Json5TrailingComma,
) {
    // Preserve leaves the token list unchanged.
    if (policy == Json5TrailingComma.Preserve) return
    var index = 0
    while (index < tokens.size) {
        if (!tokens[index].kind.isClosingToken()) {
            index += 1
            continue
        }
        // find the last non-comment token before the closing bracket
        var lastIndex = index - 1
        while (lastIndex >= 0 && tokens[lastIndex].kind.isComment()) {
            lastIndex -= 1
        }
        // A closer with nothing but comments before it, or nothing at all, is left as it is.
        if (lastIndex < 0) {
            index += 1
            continue
        }
        val lastKind = tokens[lastIndex].kind
        when (policy) {
            // Empty containers and existing commas are skipped, so "[1 ]" becomes "[1,]" while
            // "[]" stays empty; the index bump keeps index on the shifted closer.
            Json5TrailingComma.Always -> if (!lastKind.isOpeningToken() && lastKind != Json5TokenKind.Comma) {
                // The comma goes after the last non-comment token, so "[1 // c" followed by "]"
                // becomes "[1, // c" followed by "]".
                tokens.add(lastIndex + 1, Json5FormatToken.SyntheticComma)
                index += 1
            }
            Json5TrailingComma.Never -> if (lastKind == Json5TokenKind.Comma) {
                tokens.removeAt(lastIndex)
                // Removing the comma shifts the closer left by one, and the +1 below then steps
                // past it.
                index -= 1
            }
            Json5TrailingComma.Preserve -> Unit
        }
        index += 1
    }
}

private fun whitespaceBefore(
    previous: Json5FormatToken,
    current: Json5FormatToken,
    depth: Int,
    indent: (Int) -> String,
    lineSeparator: String,
): String {
    // The result is "" for punctuation that attaches to the item before it, " " for items on the
    // same line, or the line separator plus the indent for depth.
    return when {
        current is Json5FormatToken.Comment -> {
            val comment = current.value
            when {
                // A line comment runs to the end of the line, so nothing may follow it there.
                previous.kind == Json5TokenKind.LineComment -> lineSeparator + indent(depth)
                // Other comments between a key and its value stay on the same line.
                comment.slot == Json5CommentSlot.AfterPropertyName ||
                        comment.slot == Json5CommentSlot.BeforePropertyValue -> " "
                // A trailing comment stays on the line of the token before it.
                comment.placement == Json5CommentPlacement.Trailing -> " "
                else -> lineSeparator + indent(depth)
            }
        }
        previous is Json5FormatToken.Comment -> {
            val comment = previous.value
            when {
                comment.slot == Json5CommentSlot.AfterPropertyName ||
                        comment.slot == Json5CommentSlot.BeforePropertyValue -> " "
                comment.kind == Json5CommentKind.Line -> lineSeparator + indent(depth)
                current.kind == Json5TokenKind.Comma -> ""
                current.kind.isClosingToken() -> lineSeparator + indent(depth)
                // The entry after a trailing comment starts a line of its own, as every entry does.
                else -> lineSeparator + indent(depth)
            }
        }
        // A colon or comma attaches directly to whatever precedes it.
        current.kind == Json5TokenKind.Colon || current.kind == Json5TokenKind.Comma -> ""
        previous.kind == Json5TokenKind.Colon -> " "
        // An empty container prints as "{}" or "[]", while a non-empty one puts its closer on a
        // line of its own.
        current.kind.isClosingToken() -> if (previous.kind.matchesOpening(current.kind)) "" else lineSeparator + indent(depth)
        // With indent "  ", "{a:1,b:2}" becomes "{", "  a: 1,", "  b: 2", "}" on separate lines.
        previous.kind.isOpeningToken() || previous.kind == Json5TokenKind.Comma -> lineSeparator + indent(depth)
        else -> " "
    }
}

private fun Json5TokenKind.isOpeningToken(): Boolean = this == Json5TokenKind.LeftBrace || this == Json5TokenKind.LeftBracket

private fun Json5TokenKind.isClosingToken(): Boolean = this == Json5TokenKind.RightBrace || this == Json5TokenKind.RightBracket

private fun Json5TokenKind.matchesOpening(closing: Json5TokenKind): Boolean {
    return this == Json5TokenKind.LeftBrace && closing == Json5TokenKind.RightBrace ||
            this == Json5TokenKind.LeftBracket && closing == Json5TokenKind.RightBracket
}

private fun selectLineSeparator(source: String, option: Json5LineSeparator): String {
    return when (option) {
        Json5LineSeparator.Preserve -> detectLineSeparator(source)
        Json5LineSeparator.Lf -> "\n"
        Json5LineSeparator.CrLf -> "\r\n"
    }
}

/**
 * A lone "\r" counts as a separator, "\r\n" is reported as a pair, and a source with no break
 * yields "\n".
 */
fun detectLineSeparator(source: String): String {
    for (index in source.indices) {
        when (source[index]) {
            '\r' -> return if (source.getOrNull(index + 1) == '\n') "\r\n" else "\r"
            '\n' -> return "\n"
            '\u2028' -> return "\u2028"
            '\u2029' -> return "\u2029"
        }
    }
    return "\n"
}

/**
 * An empty source yields false.
 */
private fun endsWithLineBreak(source: String): Boolean = source.lastOrNull()?.let(newLineChars::contains) == true

private fun String.stripFinalLineBreaks(): String {
    var end = length
    while (end > 0 && get(end - 1).let(newLineChars::contains)) {
        end -= 1
    }
    return substring(0, end)
}

/**
 * With indent "  " and depth 2, the cache grows to "", "  ", "    " and returns the last entry.
 */
private fun formatJson5DocumentIndent(indentCache: MutableList<String>, config: Json5FormatConfig, depth: Int): String {
    while (indentCache.size <= depth) {
        indentCache += indentCache.last() + config.indent
    }
    return indentCache[depth]
}
