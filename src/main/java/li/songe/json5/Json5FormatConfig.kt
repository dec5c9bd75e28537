/*
 * Holds formatting options whose line separator, trailing comma and final newline default to
 * Preserve, and init rejects an invalid indent at construction.
 */
package li.songe.json5

data class Json5FormatConfig(
    val indent: String = "  ",
    val lineSeparator: Json5LineSeparator = Json5LineSeparator.Preserve,
    val trailingComma: Json5TrailingComma = Json5TrailingComma.Preserve,
    val finalNewline: Json5FinalNewline = Json5FinalNewline.Preserve,
    val quoteStrategy: Json5QuoteStrategy? = null,
    val unquotedKey: Boolean = true,
) {
    init {
        requireValidJson5Indent(indent)
    }
}
