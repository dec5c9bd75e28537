package li.songe.json5

/**
 * The states an array parse moves through: value or close, then comma or close.
 */
internal enum class Json5ArrayState {
    ValueOrEnd,
    CommaOrEnd,
}
