/*
 * Tells comment tokens of the LineComment kind apart from all other comment tokens.
 */
package li.songe.json5

public enum class Json5CommentKind {
    Line,
    Block,
}
