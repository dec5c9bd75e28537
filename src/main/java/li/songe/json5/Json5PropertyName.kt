/*
 * A property key's text, how it was written, and its source range.
 */
package li.songe.json5

public data class Json5PropertyName(
    val value: String,
    val style: Json5PropertyNameStyle,
    val range: Json5SourceRange,
)
