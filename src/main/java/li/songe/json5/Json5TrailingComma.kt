package li.songe.json5

/**
 * Preserve keeps each container's trailing comma as written; Always adds one to every non-empty
 * container, Never removes them.
 */
enum class Json5TrailingComma {
    Preserve,
    Always,
    Never,
}
