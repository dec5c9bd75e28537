package li.songe.json5

/**
 * Replaces [deletedLength] chars at [start] of the original source with [inserted].
 */
public data class Json5TextEdit(
    val start: Int,
    val deletedLength: Int,
    val inserted: String,
)

/**
 * Every edit's offsets refer to the original source, so the edits need no shifting for each other;
 * they must not overlap.
 */
internal fun applyJson5Edits(source: String, edits: List<Json5TextEdit>): String {
    val result = StringBuilder(source.length)
    var copied = 0
    for (edit in edits.sortedBy { it.start }) {
        result.append(source, copied, edit.start).append(edit.inserted)
        copied = edit.start + edit.deletedLength
    }
    return result.append(source, copied, source.length).toString()
}
