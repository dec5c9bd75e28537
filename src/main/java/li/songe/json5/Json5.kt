package li.songe.json5

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public object Json5 {
    /**
     * The defaults that [Json5EditConfig] takes.
     */
    public val encoderConfig: Json5EncoderConfig = Json5EncoderConfig()

    public val formatConfig: Json5FormatConfig = Json5FormatConfig()

    public fun parseToDocument(source: String): Json5Document = parseJson5Document(source)

    /**
     * With an empty indent everything goes on one line with no spaces; otherwise each entry gets
     * a line of its own, one indent deeper than its container. Containers are open frames on an
     * explicit stack, so deeply nested input does not grow the call stack.
     */
    public fun encodeToString(element: JsonElement, config: Json5EncoderConfig): String {
        val result = StringBuilder()
        val frames = mutableListOf<Json5EncodeFrame>()
        var next: JsonElement? = element
        while (true) {
            when (val value = next) {
                null -> Unit
                is JsonPrimitive -> result.append(
                    if (value.isString) stringifyString(value.content, config.quoteStrategy) else value.content
                )
                is JsonObject -> if (value.isEmpty()) {
                    result.append("{}")
                } else {
                    result.append('{')
                    frames += Json5EncodeFrame(value.entries.map { it.key to it.value }.iterator(), '}', frames.size)
                }
                is JsonArray -> if (value.isEmpty()) {
                    result.append("[]")
                } else {
                    result.append('[')
                    frames += Json5EncodeFrame(value.map { null to it }.iterator(), ']', frames.size)
                }
            }
            next = null
            val frame = frames.lastOrNull() ?: break
            if (frame.entries.hasNext()) {
                val (key, value) = frame.entries.next()
                if (frame.started) result.append(',')
                frame.started = true
                appendLineStart(result, config.indent, frame.depth + 1)
                if (key != null) {
                    result.append(stringifyKey(key, config)).append(if (config.indent.isEmpty()) ":" else ": ")
                }
                next = value
            } else {
                frames.pop()
                if (config.trailingComma) result.append(',')
                appendLineStart(result, config.indent, frame.depth)
                result.append(frame.closer)
            }
        }
        return result.toString()
    }
}

/**
 * A container being written: the entries still to come (a null key for array elements), its
 * closing char and its depth, 0 for the root.
 */
private class Json5EncodeFrame(
    val entries: Iterator<Pair<String?, JsonElement>>,
    val closer: Char,
    val depth: Int,
) {
    var started = false
}

/**
 * Nothing on one line; a line break and depth indents otherwise.
 */
private fun appendLineStart(result: StringBuilder, indent: String, depth: Int) {
    if (indent.isEmpty()) return
    result.append('\n')
    repeat(depth) { result.append(indent) }
}

/**
 * Escapes backslash, the chosen quote, control characters, U+2028 and U+2029, so the scanner
 * reads back the same value.
 */
internal fun stringifyString(value: String, quoteStrategy: Json5QuoteStrategy): String {
    val quote = if (quoteStrategy.quote(value)) '\'' else '"'
    val result = StringBuilder(value.length + 2).append(quote)
    for (ch in value) {
        when (ch) {
            quote, '\\' -> result.append('\\').append(ch)
            '\b' -> result.append("\\b")
            '\u000C' -> result.append("\\f")
            '\n' -> result.append("\\n")
            '\r' -> result.append("\\r")
            '\t' -> result.append("\\t")
            else -> if (ch < ' ' || ch == '\u2028' || ch == '\u2029') {
                result.append("\\u").append(ch.code.toString(16).padStart(4, '0'))
            } else {
                result.append(ch)
            }
        }
    }
    return result.append(quote).toString()
}

/**
 * Bare when the config allows it and the name is a valid identifier, else quoted like a string.
 */
internal fun stringifyKey(name: String, encoderConfig: Json5EncoderConfig): String {
    val bare = encoderConfig.unquotedKey && name.isNotEmpty() &&
        isIdStartChar(name[0]) && name.drop(1).all(::isIdContinueChar)
    return if (bare) name else stringifyString(name, encoderConfig.quoteStrategy)
}

/**
 * Editors and the formatter write the indent as leading whitespace, so only spaces and tabs may
 * make it up.
 */
internal fun requireValidJson5Indent(indent: String) {
    require(indent.all { it == ' ' || it == '\t' }) { "indent must contain only spaces and tabs" }
}
