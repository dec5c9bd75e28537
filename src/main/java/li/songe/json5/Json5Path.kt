package li.songe.json5

/**
 * Immutable. get returns a new path with one more segment, and the receiver is left unchanged.
 */
class Json5Path internal constructor(
    segments: List<Json5PathSegment>,
) {
    /**
     * Copied so that later changes to the caller's list cannot alter this path.
     */
    val segments: List<Json5PathSegment> = segments.toList()

    fun get(name: String, occurrence: Int? = null): Json5Path =
        Json5Path(segments + Json5PathSegment.Property(name, occurrence))

    fun get(index: Int): Json5Path =
        Json5Path(segments + Json5PathSegment.Index(index))

    companion object {
        val Root: Json5Path = Json5Path(emptyList())

        // Starts from Root, so Json5Path.get("a").get(0) addresses element 0 of property a.
        fun get(name: String, occurrence: Int? = null): Json5Path = Root.get(name, occurrence)

        fun get(index: Int): Json5Path = Root.get(index)
    }

    /**
     * Equality depends only on the segments, which keeps it consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is Json5Path && segments == other.segments

    override fun hashCode(): Int = segments.hashCode()

    override fun toString(): String = "Json5Path(segments=$segments)"
}
