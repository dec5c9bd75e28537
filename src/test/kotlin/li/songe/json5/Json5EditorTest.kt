/*
 * Checks the edit operations on a parsed document. Each one parses a source, changes it by path
 * and compares the returned text, its edits and the reparsed document. The shared source has a
 * leading line comment, a trailing line comment and a trailing comma, so each expectation shows
 * which text an edit touches and which layout and comments it leaves alone. Later lookups go
 * through result.document, not the original. Invalid documents, missing paths and bad arguments
 * are expected to throw.
 */
package li.songe.json5

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class Json5EditorTest {
    /**
     * A two-space indented object with a trailing comma after its last property; edit offsets are
     * found in this string with indexOf.
     */
    private val source = "{\n  // name\n  name: 'app', // inline\n  tags: [1, 2],\n}\n"

    @Test
    fun setReplacesOnlyTheValue() {
        // Element 1 of tags is the number 2; the new object is written compact, with a bare key
        // and single quotes.
        val result = parseJson5Document(source).set(Json5Path.get("tags").get(1), buildJsonObject { put("k", "v") })
        assertEquals("{\n  // name\n  name: 'app', // inline\n  tags: [1, {k:'v'}],\n}\n", result.text)
        // One edit deletes only the single char of 2 and inserts the encoded object, so the
        // comments and commas around it stay as they were.
        assertEquals(listOf(Json5TextEdit(start = source.indexOf("2]"), deletedLength = 1, inserted = "{k:'v'}")), result.edits)
        // Reading through result.document shows that the edited text reparses to the inserted
        // value.
        assertEquals("""{"k":"v"}""", result.document[Json5Path.get("tags").get(1)]!!.toJsonElement().toString())
    }

    @Test
    fun removeTakesTheEntryWithItsCommentsAndSeparator() {
        val document = parseJson5Document(source)
        // Removing name also takes its leading comment, its trailing comment and its comma,
        // leaving only the tags line.
        assertEquals("{\n  tags: [1, 2],\n}\n", document.remove(Json5Path.get("name")).text)
        assertEquals("{\n  // name\n  name: 'app', // inline\n}\n", document.remove(Json5Path.get("tags")).text)
        assertEquals("{\n  // name\n  name: 'app', // inline\n  tags: [1],\n}\n", document.remove(Json5Path.get("tags").get(1)).text)
        // The comma before a last entry goes, but the comments that trail the entry before it stay.
        val kept = parseJson5Document("{\n  a: 1, // keep me\n  b: 2\n}").remove(Json5Path.get("b"))
        assertEquals("{\n  a: 1 // keep me\n}", kept.text)
        // The kept comment is still bound in the reparsed document, its content without the //
        // marker.
        assertEquals(" keep me", kept.document.comments.single().content)
        // A sole entry takes its trailing comma along.
        assertEquals("[]", parseJson5Document("[1,]").remove(Json5Path.Root.get(0)).text)
        assertEquals("{}", parseJson5Document("{a: 1,}").remove(Json5Path.get("a")).text)
        // The root sits in no container, so removing it is refused.
        assertFailsWith<IllegalArgumentException> { document.remove(Json5Path.Root) }
    }

    @Test
    fun renamePropertyQuotesANameThatIsNoIdentifier() {
        // A name with a space is no bare identifier, so it is written quoted, here with single
        // quotes.
        val result = parseJson5Document(source).renameProperty(Json5Path.get("name"), "app name")
        assertEquals("{\n  // name\n  'app name': 'app', // inline\n  tags: [1, 2],\n}\n", result.text)
        // The value stays with the property, so a lookup by the new name finds 'app'.
        assertEquals(JsonPrimitive("app"), result.document[Json5Path.get("app name")]!!.toJsonElement())
    }

    @Test
    fun putPropertyAppendsToMultiLineAndSingleLineObjects() {
        val value = buildJsonArray { add(JsonPrimitive(true)) }
        // In the multi-line source the new entry gets its own line at the same indent, and a
        // trailing comma because the last entry had one.
        assertEquals(
            "{\n  // name\n  name: 'app', // inline\n  tags: [1, 2],\n  on: [true],\n}\n",
            parseJson5Document(source).putProperty(Json5Path.Root, "on", value).text,
        )
        // A trailing line comment on the last entry gets the comma before it.
        assertEquals("{\n  a: 1, // c\n  b: 2\n}", parseJson5Document("{\n  a: 1 // c\n}").putProperty(Json5Path.Root, "b", JsonPrimitive(2)).text)
        // In a single-line object the entry is added compact, after a comma; in an empty object no
        // comma is needed.
        assertEquals("{a:1,b:2}", parseJson5Document("{a:1}").putProperty(Json5Path.Root, "b", JsonPrimitive(2)).text)
        assertEquals("{b:2}", parseJson5Document("{}").putProperty(Json5Path.Root, "b", JsonPrimitive(2)).text)
        // Only objects take properties, so an array at the path fails.
        assertFailsWith<IllegalArgumentException> { parseJson5Document("[]").putProperty(Json5Path.Root, "b", value) }
    }

    @Test
    fun arrayInsertionKeepsLayout() {
        // The new element and its comma go in right before 2, so the space that came before 2 now
        // comes before 'x'.
        assertEquals("[1, 'x',2]", parseJson5Document("[1, 2]").insertArrayElement(Json5Path.Root, 1, JsonPrimitive("x")).text)
        // On multi-line input the element gets its own indented line above the comment that leads
        // 2, so that comment stays with 2.
        assertEquals(
            "[\n  1,\n  'x',\n  // two\n  2,\n]",
            parseJson5Document("[\n  1,\n  // two\n  2,\n]").insertArrayElement(Json5Path.Root, 1, JsonPrimitive("x")).text,
        )
        // Appending follows the array's layout: a new indented line with a trailing comma, or a
        // compact element after a comma.
        assertEquals("[\n  1,\n  2,\n]", parseJson5Document("[\n  1,\n]").appendArrayElement(Json5Path.Root, JsonPrimitive(2)).text)
        assertEquals("[1,2]", parseJson5Document("[1]").appendArrayElement(Json5Path.Root, JsonPrimitive(2)).text)
        // Index 2 is past the size of the one-element array, so the insert fails.
        assertFailsWith<IllegalArgumentException> { parseJson5Document("[1]").insertArrayElement(Json5Path.Root, 2, JsonPrimitive(2)) }
    }

    @Test
    fun commentsAreAddedAndRemoved() {
        val document = parseJson5Document(source)
        // The new comment gets its own line at the entry's indent, and the reparsed document binds
        // it as the leading comment of tags, with a space after //.
        val before = document.addCommentBefore(Json5Path.get("tags"), "list")
        assertEquals("{\n  // name\n  name: 'app', // inline\n  // list\n  tags: [1, 2],\n}\n", before.text)
        val tags = before.document.findProperty(Json5Path.get("tags"))!!
        assertEquals(" list", before.document.commentsOf(tags, Json5CommentPlacement.Leading).single().content)

        val after = parseJson5Document("{a: 1, b: 2}").addCommentAfter(Json5Path.get("a"), "one")
        // A line comment between two entries on one line must end the line, or it would swallow b,
        // so a break goes in before the existing space.
        assertEquals("{a: 1, // one\n b: 2}", after.text)
        // A block comment needs no break, so it sits between the value and the closing brace.
        assertEquals("{a: 1 /* one */}", parseJson5Document("{a: 1}").addCommentAfter(Json5Path.get("a"), "one", Json5CommentKind.Block).text)

        val inline = document.comments.single { it.content == " inline" }
        // Removing the inline comment also drops the space before it, leaving the comma at the end
        // of the line.
        assertEquals("{\n  // name\n  name: 'app',\n  tags: [1, 2],\n}\n", document.removeComment(inline).text)
        // Comment text that holds a line break is refused.
        assertFailsWith<IllegalArgumentException> { document.addCommentBefore(Json5Path.get("name"), "a\nb") }
        assertFailsWith<IllegalArgumentException> {
            // A comment taken from another document cannot be removed from this one.
            document.removeComment(parseJson5Document("/* other */ 1").comments.single())
        }
    }

    @Test
    fun editsRefuseAnInvalidDocumentAndAMissingPath() {
        // Editing a document that has a parse error throws the parse exception and edits nothing.
        assertFailsWith<Json5ParseException> { parseJson5Document("{a: }").set(Json5Path.get("a"), JsonPrimitive(1)) }
        assertFailsWith<IllegalArgumentException> { parseJson5Document(source).set(Json5Path.get("missing"), JsonPrimitive(1)) }
    }
}
