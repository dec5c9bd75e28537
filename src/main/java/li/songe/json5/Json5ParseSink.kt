/*
 * Receives the parser's output: every scanned token is reported through token, each completed
 * value is built by the matching factory and handed back as V, and result combines the root, if
 * any, with the collected diagnostics.
 */
package li.songe.json5

internal interface Json5ParseSink<V, R> {
    fun token(range: Json5SourceRange, kind: Json5TokenKind)

    fun string(
        range: Json5SourceRange,
        value: String,
        quote: Char,
    ): V

    fun number(
        range: Json5SourceRange,
        value: Json5Number,
    ): V

    fun boolean(
        range: Json5SourceRange,
        value: Boolean,
    ): V

    fun nullValue(range: Json5SourceRange): V

    fun array(
        range: Json5SourceRange,
        elements: List<V>,
    ): V

    fun objectValue(
        range: Json5SourceRange,
        properties: List<Json5ParsedProperty<V>>,
    ): V

    /**
     * root is null when no complete top-level value was parsed.
     */
    fun result(
        root: V?,
        diagnostics: List<Json5Diagnostic>,
    ): R
}
