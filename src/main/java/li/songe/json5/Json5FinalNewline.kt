/*
 * Selects whether a final newline is kept as found, always written or never written.
 */
package li.songe.json5

enum class Json5FinalNewline {
    Preserve,
    Always,
    Never,
}
