/*
 * Exception wrapping a parse diagnostic, whose message and offset both use the start of the
 * diagnostic range.
 */
package li.songe.json5

class Json5ParseException(
    val diagnostic: Json5Diagnostic,
) : IllegalStateException("${diagnostic.message} at index ${diagnostic.range.start}") {
    val offset: Int
        get() = diagnostic.range.start
}
