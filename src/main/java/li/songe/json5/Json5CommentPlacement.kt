/*
 * Trailing means same line after the owner; Leading means before the owner; Dangling means owned
 * by the enclosing container or by nothing.
 */
package li.songe.json5

public enum class Json5CommentPlacement {
    Leading,
    Trailing,
    Dangling,
}
