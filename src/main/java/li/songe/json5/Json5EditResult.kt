package li.songe.json5

/**
 * Result of an edit: the new [text], the [edits] applied and the resulting [document].
 */
public data class Json5EditResult(
    val text: String,
    val edits: List<Json5TextEdit>,
    val document: Json5Document,
)
