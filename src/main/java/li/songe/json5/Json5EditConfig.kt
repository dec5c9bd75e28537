/*
 * Groups the encoder and format settings used for edits, defaulting to Json5's shared configs.
 */
package li.songe.json5

public data class Json5EditConfig(
    val encoderConfig: Json5EncoderConfig = Json5.encoderConfig,
    val formatConfig: Json5FormatConfig = Json5.formatConfig,
)
