/*
 * Holds encoder options, and requireValidJson5Indent checks the indent when the config is
 * constructed.
 */
package li.songe.json5

data class Json5EncoderConfig(
    val indent: String = "",
    val quoteStrategy: Json5QuoteStrategy = Json5QuoteStrategy.Single,
    val unquotedKey: Boolean = true,
    val trailingComma: Boolean = false,
) {
    init {
        requireValidJson5Indent(indent)
    }
}
