/*
 * Checks Json5.encodeToString on one element that holds each kind of value: numbers, a boolean,
 * null, a string that needs escapes, empty containers and infinity. Each output is compared to
 * exact text, then parsed back with parseJson5Element to show that the element survives the round
 * trip. Quote strategies and the indent check are tested on their own. A last test sends 100,000
 * nested arrays through the encoder and the formatter.
 */
package li.songe.json5

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class Json5EncoderTest {
    private val element = buildJsonObject {
        put("a", 1)
        putJsonArray("b") {
            add(JsonPrimitive(true))
            add(JsonPrimitive(null as String?))
        }
        // The key holds a single quote and the value holds double quotes, a newline and U+2028, so
        // each quote style has to escape something.
        put("it's", "say \"hi\"\n\u2028")
        putJsonObject("empty") {}
        // Infinity has no plain JSON form and is written bare.
        put("inf", Double.POSITIVE_INFINITY)
        putJsonArray("none") {}
    }

    @Test
    fun encodesCompactAndReadsBack() {
        val text = Json5.encodeToString(element, Json5EncoderConfig())
        // With single quotes the quote in it's is escaped and the double quotes are not; it's is
        // no identifier, so only it's is quoted among the keys.
        assertEquals("""{a:1,b:[true,null],'it\'s':'say "hi"\n\u2028',empty:{},inf:Infinity,none:[]}""", text)
        assertEquals(element, parseJson5Element(text))
    }

    @Test
    fun encodesIndentedWithTrailingCommasAndDoubleQuotes() {
        val config = Json5EncoderConfig(indent = "  ", quoteStrategy = Json5QuoteStrategy.Double, unquotedKey = false, trailingComma = true)
        val text = Json5.encodeToString(element, config)
        // Each entry goes on its own line one indent deeper, every non-empty container ends with a
        // trailing comma, and the empty ones stay {} and [].
        assertEquals(
            "{\n  \"a\": 1,\n  \"b\": [\n    true,\n    null,\n  ],\n  \"it's\": \"say \\\"hi\\\"\\n\\u2028\",\n" +
                "  \"empty\": {},\n  \"inf\": Infinity,\n  \"none\": [],\n}",
            text,
        )
        assertEquals(element, parseJson5Element(text))
    }

    @Test
    fun quoteStrategiesPickTheQuoteThatNeedsFewerEscapes() {
        val values = buildJsonArray {
            add(JsonPrimitive("it's"))
            add(JsonPrimitive("say \"hi\""))
            add(JsonPrimitive("\u0001\\\t"))
        }
        // PreferSingle switches to double quotes only for it's, where that saves an escape, and
        // PreferDouble switches to single quotes only for say "hi"; the third string has no quote
        // in it, so each strategy keeps its preferred quote.
        assertEquals("""["it's",'say "hi"','\u0001\\\t']""", Json5.encodeToString(values, Json5EncoderConfig(quoteStrategy = Json5QuoteStrategy.PreferSingle)))
        assertEquals("""["it's",'say "hi"',"\u0001\\\t"]""", Json5.encodeToString(values, Json5EncoderConfig(quoteStrategy = Json5QuoteStrategy.PreferDouble)))
        // An indent with a line break is rejected when the config is built.
        assertFailsWith<IllegalArgumentException> { Json5EncoderConfig(indent = "\n") }
    }

    @Test
    fun deepNestingDoesNotGrowTheCallStack() {
        val depth = 100_000
        val text = "[".repeat(depth) + "]".repeat(depth)
        val parsed = parseJson5Element(text)
        // The encoder and the formatter must both finish without a stack overflow; the newlines
        // the formatter adds are stripped before the comparison.
        assertEquals(text, Json5.encodeToString(parsed, Json5EncoderConfig()))
        assertEquals(text, formatJson5Document(parseJson5Document(text), Json5FormatConfig(indent = "")).replace("\n", ""))
    }
}
