/*
 * Builds a kotlinx.serialization JsonElement tree from parser callbacks. Each scalar callback
 * wraps its value in a JsonPrimitive or JsonNull, while array and object callbacks receive
 * children that are already built, so the tree is assembled bottom-up.
 */
package li.songe.json5

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class Json5ElementSink : Json5ParseSink<JsonElement, JsonElement> {
    /**
     * Token events are not needed for the tree, so they are dropped.
     */
    override fun token(range: Json5SourceRange, kind: Json5TokenKind) = Unit

    override fun string(range: Json5SourceRange, value: String, quote: Char): JsonElement =
        JsonPrimitive(value)

    override fun number(range: Json5SourceRange, value: Json5Number): JsonElement =
        JsonPrimitive(value)

    override fun boolean(range: Json5SourceRange, value: Boolean): JsonElement =
        JsonPrimitive(value)

    override fun nullValue(range: Json5SourceRange): JsonElement = JsonNull

    override fun array(range: Json5SourceRange, elements: List<JsonElement>): JsonElement =
        JsonArray(elements)

    override fun objectValue(
        range: Json5SourceRange,
        properties: List<Json5ParsedProperty<JsonElement>>,
    ): JsonElement = JsonObject(properties.associate { it.name.value to it.value })

    /**
     * Diagnostics are ignored here, and a null root makes checkNotNull throw
     * IllegalStateException.
     */
    override fun result(root: JsonElement?, diagnostics: List<Json5Diagnostic>): JsonElement =
        checkNotNull(root) { "strict parsing completed without a root value" }
}
