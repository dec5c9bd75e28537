/*
 * Checks the two parse entry points. parseJson5Element throws a Json5ParseException at the first
 * problem, while parseJson5Document keeps every diagnostic along with a recovered tree. Other
 * tests cover the scanner's error codes and offsets, how escapes and Unicode names decode, how
 * comments bind to nodes, lookup by offset, and path resolution when keys repeat. Trees are
 * compared as JSON text through toJsonElement or toString.
 */
package li.songe.json5

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class Json5ParserTest {
    @Test
    fun strictParseReadsJson5AndThrowsAtTheFirstProblem() {
        val element = parseJson5Element(
            "// settings\n{name: 'x\\ty', \"q\": .5e1, hex: -0x1F, big: 0xFFFFFFFFFFFFFFFFFF, inf: +Infinity, list: [1, 2,],}",
        )
        // -0x1F gives -31, the hex number too big for Long keeps every digit, .5e1 gains a leading
        // zero, and trailing commas add no elements.
        assertEquals(
            """{"name":"x\ty","q":0.5e1,"hex":-31,"big":4722366482869645213695,"inf":Infinity,"list":[1,2]}""",
            element.toString(),
        )
        val error = assertFailsWith<Json5ParseException> { parseJson5Element("{a: 1 b: 2}") }
        assertEquals(Json5DiagnosticCode.ExpectedCommaOrEnd, error.diagnostic.code)
        // Offset 6 is where b starts in {a: 1 b: 2}: an identifier follows the number with no
        // comma between them.
        assertEquals(6, error.offset)
    }

    @Test
    fun scannerReportsEachKindOfBadToken() {
        // Each offset marks the char where the scanner gave up, not where the token starts: the
        // second digit of 007, the end of 0x, the closing quote after \x4, the digit after \0, the
        // raw newline, and the end of the source for the unclosed string and the unclosed comment.
        val cases = mapOf(
            "007" to (Json5DiagnosticCode.InvalidNumber to 1),
            "0x" to (Json5DiagnosticCode.InvalidNumber to 2),
            "1e+" to (Json5DiagnosticCode.InvalidNumber to 3),
            "'a\\x4'" to (Json5DiagnosticCode.InvalidEscape to 5),
            "'\\01'" to (Json5DiagnosticCode.InvalidEscape to 3),
            "'ab\ncd'" to (Json5DiagnosticCode.UnclosedString to 3),
            "'ab" to (Json5DiagnosticCode.UnclosedString to 3),
            "1 /* x" to (Json5DiagnosticCode.UnclosedBlockComment to 6),
            "{\\x41: 1}" to (Json5DiagnosticCode.InvalidIdentifier to 1),
            "{a\\u002D: 1}" to (Json5DiagnosticCode.InvalidIdentifier to 1),
            "#" to (Json5DiagnosticCode.UnexpectedCharacter to 0),
        )
        for ((source, expected) in cases) {
            val error = assertFailsWith<Json5ParseException>(source) { parseJson5Element(source) }
            assertEquals(expected, error.diagnostic.code to error.offset, source)
        }
        // Escapes decode to the chars they stand for, in names too; identifiers take Unicode letters.
        val decoded = parseJson5Element("{\\u0041: '\\x41\\0\\v\\\n\u2028', ünïcode_$1: 1}").jsonObject
        assertEquals(listOf("A", "ünïcode_$1"), decoded.keys.toList())
        // \x41 gives A, \0 gives NUL and \v gives U+000B; a backslash before a line break adds
        // nothing, and the raw U+2028 stays in the string.
        assertEquals("A\u0000\u000B\u2028", decoded.getValue("A").jsonPrimitive.content)
    }

    @Test
    fun lenientParseKeepsDiagnosticsAndARecoveredTree() {
        // Offset 8 is the second comma, with no value before it; offset 16 is the 3 after b, with
        // no colon before it; offset 22 is the closing brace after c:.
        val broken = parseJson5Document("{a: [1, , 2], b 3, c: }")
        assertFalse(broken.isValid)
        assertEquals(
            listOf(
                Json5DiagnosticCode.ExpectedValue to 8,
                Json5DiagnosticCode.ExpectedColon to 16,
                Json5DiagnosticCode.ExpectedValue to 22,
            ),
            broken.diagnostics.map { it.code to it.range.start },
        )
        // Recovery skips the missing element, still pairs b with 3, and leaves out c, which has no
        // value.
        assertEquals("""{"a":[1,2],"b":3}""", broken.root!!.toJsonElement().toString())
        assertFailsWith<Json5ParseException> { broken.requireValid() }
        val unclosed = parseJson5Document("[1, {b: 2")
        assertEquals(
            listOf(Json5DiagnosticCode.UnclosedContainer, Json5DiagnosticCode.UnclosedContainer),
            unclosed.diagnostics.map { it.code },
        )
        // Both containers that are still open are reported at the end, and the values read so far
        // are kept.
        assertEquals("""[1,{"b":2}]""", unclosed.root!!.toJsonElement().toString())
        val mismatched = parseJson5Document("[{a: 1]")
        assertEquals(Json5DiagnosticCode.MismatchedClosingToken, mismatched.diagnostics.single().code)
        // Only one diagnostic is reported, and the tree still holds the object inside the array.
        assertEquals("""[{"a":1}]""", mismatched.root!!.toJsonElement().toString())
        // Text after a complete root value is UnexpectedToken, and a source holding only a comment
        // has no value at all.
        assertEquals(Json5DiagnosticCode.UnexpectedToken, parseJson5Document("1 {").diagnostics.single().code)
        assertEquals(Json5DiagnosticCode.ExpectedValue, parseJson5Document(" // only\n").diagnostics.single().code)

        val source = "/* c */ {a: [true, null, 'x'], a: 2, n: NaN}"
        val valid = Json5.parseToDocument(source).requireValid()
        assertTrue(valid.isValid)
        assertEquals(parseJson5Element(source), valid.toJsonElement())
        // The leading block comment is the first token because the token list keeps trivia.
        assertEquals(Json5TokenKind.BlockComment, valid.tokens.first().kind)
    }

    @Test
    fun commentsBindToTheirNodes() {
        val document = parseJson5Document(
            "{\n  // lead\n  a: 1, // trail\n  b: [\n    /* dangle */\n  ],\n}\n",
        )
        val properties = (document.root as Json5Object).properties
        // The line comment on its own line above a is a's leading comment, and the one after a's
        // comma on the same line is its trailing comment.
        val lead = document.commentsOf(properties[0], Json5CommentPlacement.Leading).single()
        assertEquals(" lead" to Json5CommentKind.Line, lead.content to lead.kind)
        assertEquals(" trail", document.commentsOf(properties[0], Json5CommentPlacement.Trailing).single().content)
        // A comment inside an empty array has no element to attach to, so it dangles on the array
        // value and not on property b.
        val dangling = document.commentsOf(properties[1].value).single()
        assertEquals(Json5CommentPlacement.Dangling to " dangle ", dangling.placement to dangling.content)
        // Each comment is bound once, with none counted twice.
        assertEquals(3, document.comments.size)
        assertTrue(document.commentsOf(properties[1]).isEmpty())
    }

    @Test
    fun findNodeAtReturnsTheInnermostNodeAndTextItsSource() {
        val source = "{a: [1, 22], b: 'x'}"
        val document = parseJson5Document(source)
        // Offset one inside 22 lands on the number, the innermost node there.
        val number = assertIs<Json5NumberLiteral>(document.findNodeAt(source.indexOf("22") + 1))
        assertEquals("22", document.text(number))
        // Offset 1 is the key a, so the whole property from key to value is found.
        assertEquals("a: [1, 22]", document.text(assertIs<Json5Property>(document.findNodeAt(1))))
        // Between elements, the array itself is the innermost node; the end of the source is outside.
        assertIs<Json5Array>(document.findNodeAt(source.indexOf(",")))
        // Ranges are half-open, so an offset at source.length lies in no node.
        assertNull(document.findNodeAt(source.length))
        // Offsets 16 to 19 cover the string 'x' with its quotes.
        assertEquals("'x'", document.text(Json5SourceRange(16, 19)))
    }

    @Test
    fun pathsResolveWithOccurrences() {
        // x appears twice; a path without an occurrence finds the last one, and occurrence 0 finds
        // the first.
        val document = parseJson5Document("{x: 1, y: {z: [true, false]}, x: 2}")
        val element = assertIs<Json5ResolvedElement>(document.resolve(Json5Path.get("y").get("z").get(1)))
        assertEquals(1, element.childIndex)
        assertEquals(false, (element.value as Json5BooleanLiteral).value)
        assertIs<Json5ResolvedRoot>(document.resolve(Json5Path.Root))
        assertEquals(JsonPrimitive(2), document[Json5Path.get("x")]!!.toJsonElement())
        assertEquals(JsonPrimitive(1), document[Json5Path.get("x", occurrence = 0)]!!.toJsonElement())
        val second = document.findProperty(Json5Path.get("x", occurrence = 1))!!
        assertEquals("x: 2", document.text(second))
        // Occurrence 2 is past the two x entries.
        assertNull(document.resolve(Json5Path.get("x", occurrence = 2)))
        // An index into an object resolves to nothing.
        assertNull(document.resolve(Json5Path.get("y").get(0)))
        // Index 2 is one past the end of the two-element array.
        assertNull(document.resolve(Json5Path.get("y").get("z").get(2)))
        // findProperty gives null when the path ends at an array element rather than a property.
        assertNull(document.findProperty(Json5Path.get("y").get("z").get(0)))
    }
}
