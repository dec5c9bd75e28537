package li.songe.json5

/**
 * A span of the source text by UTF-16 offsets. It is half-open: [start] is inside, [end] is not.
 */
public data class Json5SourceRange(
    val start: Int,
    val end: Int,
) {
    public val length: Int get() = end - start

    /**
     * An empty range contains no offset.
     */
    public operator fun contains(offset: Int): Boolean = offset >= start && offset < end
}
