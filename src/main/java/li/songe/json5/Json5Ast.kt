/*
 * Converts a parsed JSON5 value tree into a kotlinx.serialization JsonElement without recursion.
 * It uses a work stack of (node, childrenDone) pairs and a separate result stack. Leaves push
 * their converted value straight away. Each array or object is visited twice: first to schedule
 * its children, then to gather their finished results from the top of the result stack.
 */
package li.songe.json5

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public fun Json5Value.toJsonElement(): JsonElement {
    val stack = ArrayList<Pair<Json5Value, Boolean>>()
    val results = ArrayList<JsonElement>()
    stack.add(this to false)
    while (stack.isNotEmpty()) {
        val (value, children) = stack.pop()
        when (value) {
            is Json5StringLiteral -> results.add(JsonPrimitive(value.value))
            is Json5NumberLiteral -> results.add(JsonPrimitive(value.value))
            is Json5BooleanLiteral -> results.add(JsonPrimitive(value.value))
            is Json5NullLiteral -> results.add(JsonNull)
            is Json5Array -> if (!children) {
                stack.add(value to true)
                // Children are pushed in reverse, so taking them from the end of the stack handles
                // them in source order and their results land in source order.
                value.elements.indices.reversed().forEach { stack.add(value.elements[it] to false) }
            } else {
                // When the second visit comes, this container's children are the newest entries on
                // the result stack. The copy is taken before those entries are removed. For
                // example, [1,[2]] leaves 1 and [2] on top, and they are replaced by the single
                // array.
                val elements = results.subList(results.size - value.elements.size, results.size).toList()
                repeat(value.elements.size) { results.removeAt(results.lastIndex) }
                results.add(JsonArray(elements))
            }
            is Json5Object -> if (!children) {
                stack.add(value to true)
                value.properties.indices.reversed().forEach { stack.add(value.properties[it].value to false) }
            } else {
                val offset = results.size - value.properties.size
                // With duplicate names, a later property overwrites the earlier value but keeps
                // the first one's position in the LinkedHashMap.
                val properties = linkedMapOf<String, JsonElement>()
                value.properties.forEachIndexed { index, property ->
                    properties[property.name.value] = results[offset + index]
                }
                repeat(value.properties.size) { results.removeAt(results.lastIndex) }
                results.add(JsonObject(properties))
            }
        }
    }
    // Every container folds its children into a single entry, so exactly one result remains for
    // the root.
    return results.single()
}
