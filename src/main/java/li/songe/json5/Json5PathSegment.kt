/*
 * Models one step of a path through JSON5 data: a property name with an optional non-negative
 * occurrence, or a non-negative array index.
 */
package li.songe.json5

public sealed interface Json5PathSegment {
    public data class Property(
        val name: String,
        val occurrence: Int? = null,
    ) : Json5PathSegment {
        init {
            require(occurrence == null || occurrence >= 0) { "occurrence must not be negative" }
        }
    }

    public data class Index(val index: Int) : Json5PathSegment {
        init {
            require(index >= 0) { "index must not be negative" }
        }
    }
}
