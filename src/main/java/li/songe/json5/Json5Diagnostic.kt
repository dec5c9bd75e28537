/*
 * One parse problem with its code, source range and message; Json5Document throws the first of
 * these.
 */
package li.songe.json5

public data class Json5Diagnostic internal constructor(
    val code: Json5DiagnosticCode,
    val range: Json5SourceRange,
    val message: String,
)
