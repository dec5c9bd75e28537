/*
 * One object member as the parser collects it: name, value and the value's range.
 */
package li.songe.json5

internal data class Json5ParsedProperty<V>(
    val name: Json5PropertyName,
    val value: V,
    val valueRange: Json5SourceRange,
)
