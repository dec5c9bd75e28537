/*
 * Public entry points: parseJson5Element parses strictly and throws on the first problem, while
 * parseJson5Document recovers and returns diagnostics.
 */
@file:JvmName("Json5ParserKt")

package li.songe.json5

import kotlinx.serialization.json.JsonElement

fun parseJson5Element(source: String): JsonElement {
    return Json5Parser(source, strict = true, sink = Json5ElementSink()).parse()
}

fun parseJson5Document(source: String): Json5Document {
    return Json5Parser(source, strict = false, sink = Json5DocumentSink(source)).parse()
}
