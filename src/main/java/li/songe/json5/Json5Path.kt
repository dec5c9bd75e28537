/*
 * Addresses a value inside a parsed Json5Document by a list of property and index segments.
 * Json5Path is immutable: each get returns a new path with one more segment, starting from Root.
 * resolve walks the segments from the document root and returns null as soon as a segment doesn't
 * fit the current value's type or names no existing child. Otherwise it yields the last step with
 * its parent and child index, and get and findProperty read their answers from that result.
 */
package li.songe.json5

class Json5Path internal constructor(
    segments: List<Json5PathSegment>,
) {
    /**
     * toList copies the list, so later changes to the caller's list can't alter this path.
     */
    val segments: List<Json5PathSegment> = segments.toList()

    fun get(name: String, occurrence: Int? = null): Json5Path =
        Json5Path(segments + Json5PathSegment.Property(name, occurrence))

    fun get(index: Int): Json5Path =
        Json5Path(segments + Json5PathSegment.Index(index))

    companion object {
        val Root: Json5Path = Json5Path(emptyList())

        fun get(name: String, occurrence: Int? = null): Json5Path = Root.get(name, occurrence)

        fun get(index: Int): Json5Path = Root.get(index)
    }

    override fun equals(other: Any?): Boolean =
        this === other || other is Json5Path && segments == other.segments

    override fun hashCode(): Int = segments.hashCode()

    override fun toString(): String = "Json5Path(segments=$segments)"
}

public fun Json5Document.resolve(path: Json5Path): Json5ResolvedPath? {
    // A document without a root resolves nothing; an empty path resolves to the root itself.
    var current: Json5Value = root ?: return null
    var resolved: Json5ResolvedPath = Json5ResolvedRoot(current)
    for (segment in path.segments) {
        resolved = when (segment) {
            is Json5PathSegment.Property -> {
                val objectValue = current as? Json5Object ?: return null
                // Duplicate names are settled by propertyIndex, using the segment's occurrence.
                val selectedIndex = objectValue.propertyIndex(segment) ?: return null
                val property = objectValue.properties[selectedIndex]
                current = property.value
                Json5ResolvedProperty(
                    value = current,
                    parent = objectValue,
                    property = property,
                    childIndex = selectedIndex,
                )
            }
            is Json5PathSegment.Index -> {
                val arrayValue = current as? Json5Array ?: return null
                // getOrNull turns a negative or out-of-range index into null instead of an
                // exception.
                val element = arrayValue.elements.getOrNull(segment.index) ?: return null
                current = element
                Json5ResolvedElement(
                    value = current,
                    parent = arrayValue,
                    childIndex = segment.index,
                )
            }
        }
    }
    return resolved
}

public operator fun Json5Document.get(path: Json5Path): Json5Value? = resolve(path)?.value

/**
 * Non-null only when the last segment is a property; the root or an array element gives null.
 */
public fun Json5Document.findProperty(path: Json5Path): Json5Property? =
    (resolve(path) as? Json5ResolvedProperty)?.property

// Without an occurrence the last property with the name wins; otherwise the n-th match (from 0) is taken.
private fun Json5Object.propertyIndex(segment: Json5PathSegment.Property): Int? {
    var matches = 0
    if (segment.occurrence == null) {
        for (index in properties.indices.reversed()) {
            if (properties[index].name.value == segment.name) return index
        }
        return null
    }
    // For names a, b, a: occurrence 0 gives index 0, occurrence 1 gives index 2, and occurrence 2
    // gives null.
    properties.forEachIndexed { index, property ->
        if (property.name.value == segment.name) {
            if (matches == segment.occurrence) return index
            matches++
        }
    }
    return null
}
