/*
 * Checks formatJson5Document, which rebuilds the layout of a parsed document and writes its
 * comments back next to their nodes. With the default config, as the expected texts show, the
 * indent is two spaces, each entry gets its own line, and quotes and trailing commas stay as
 * written. Other tests change one config field at a time. The last tests pin where comments land,
 * so that none turns the next token into comment text, and how the line separator is detected.
 */
package li.songe.json5

import kotlin.test.Test
import kotlin.test.assertEquals

class Json5FormatterTest {
    /**
     * A single line with mixed spacing, quoted and bare keys, an inline block comment, a trailing
     * line comment and trailing commas in both containers.
     */
    private val messy = "// head\n{a:1,/* before b */ b : [ 1,2 ,], \"c\": {  }, 'd':'it\\'s', // d\n  e:[], }"

    private fun format(source: String, config: Json5FormatConfig = Json5FormatConfig()) =
        formatJson5Document(parseJson5Document(source), config)

    @Test
    fun formatsAMessyDocumentWithItsComments() {
        // The block comment before b moves to after the comma of a, the trailing commas after 2
        // and after e: [] are kept, and { } becomes {}.
        assertEquals(
            "// head\n{\n  a: 1, /* before b */\n  b: [\n    1,\n    2,\n  ],\n  \"c\": {},\n  'd': 'it\\'s', // d\n  e: [],\n}",
            format(messy),
        )
    }

    @Test
    fun configChangesIndentLineSeparatorCommasNewlineAndQuotes() {
        assertEquals("[\n\t1,\n\t[\n\t\t2\n\t]\n]", format("[1, [2]]", Json5FormatConfig(indent = "\t")))
        // With CrLf every line break is \r\n, the final one included.
        assertEquals("{\r\n  a: 1\r\n}\r\n", format("{a: 1}\n", Json5FormatConfig(lineSeparator = Json5LineSeparator.CrLf)))
        // With no separator set, the \r\n found in the source is used.
        assertEquals("[\r\n  1\r\n]\r\n", format("[\r\n1]\r\n"))
        assertEquals("[\n  1,\n  {\n    a: 2,\n  },\n]", format("[1, {a: 2}]", Json5FormatConfig(trailingComma = Json5TrailingComma.Always)))
        // Never drops every trailing comma, and the line comment stays on the line of the object's
        // closing brace.
        assertEquals("[\n  1,\n  {\n    a: 2\n  } // c\n]", format("[1, {a: 2,}, // c\n]", Json5FormatConfig(trailingComma = Json5TrailingComma.Never)))
        assertEquals("[]\n", format("[]", Json5FormatConfig(finalNewline = Json5FinalNewline.Always)))
        assertEquals("[]", format("[]\n\n", Json5FormatConfig(finalNewline = Json5FinalNewline.Never)))
        // By default several final newlines collapse into one.
        assertEquals("[]\n", format("[]\n\n"))
        assertEquals(
            "{\n  \"a b\": \"it's\",\n  \"c\": \"\\\"\"\n}",
            format("{'a b': 'it\\'s', c: '\"'}", Json5FormatConfig(quoteStrategy = Json5QuoteStrategy.Double, unquotedKey = false)),
        )
    }

    @Test
    fun commentsNeverSwallowOrPullUpTheNextToken() {
        val keyValue = format("{\n  a: // l\n  /* c */ 1\n}")
        // Kept on the colon's line, the line comment would swallow the 1, so the comments and the
        // value move below it; parsing back shows that 1 is still the value.
        assertEquals("{\n  a:\n  // l\n  /* c */ 1\n}", keyValue)
        assertEquals("""{"a":1}""", parseJson5Element(keyValue).toString())
        assertEquals("[\n  1, /* t */\n  2\n]", format("[\n  1, /* t */\n  2\n]"))
        assertEquals("{\n  a: [\n    1\n  ], /* blk */\n  d: {},\n}", format("{\n  a: [1], /* blk */\n  d: {},\n}"))
        // Block comments inside a property stay where they were, between key, colon and value.
        assertEquals("{\n  a /* k */ : /* v */ 1\n}", format("{a /* k */ : /* v */ 1}"))
    }

    @Test
    fun detectLineSeparatorTakesTheFirstBreak() {
        // The first break in the text decides: \r\n wins over a later \n, a lone \r counts, and \n
        // is the fallback when there is no break.
        assertEquals("\r\n", detectLineSeparator("a\r\nb\n"))
        assertEquals("\r", detectLineSeparator("a\rb\n"))
        assertEquals("\n", detectLineSeparator("ab"))
    }
}
