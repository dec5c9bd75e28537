package li.songe.json5

public data class Json5ResolvedRoot(
    override val value: Json5Value,
) : Json5ResolvedPath {
    /**
     * The root has no property or parent, so the value itself is the target.
     */
    override val target: Json5AstNode = value
}
