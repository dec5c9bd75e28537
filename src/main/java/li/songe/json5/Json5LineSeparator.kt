/*
 * Chooses the output line separator: kept from the source, LF, or CRLF.
 */
package li.songe.json5

enum class Json5LineSeparator {
    Preserve,
    Lf,
    CrLf,
}
