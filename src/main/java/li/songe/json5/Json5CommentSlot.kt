/*
 * Finer spot of a block comment around a property colon; line comments always get Default.
 */
package li.songe.json5

internal enum class Json5CommentSlot {
    Default,
    AfterPropertyName,
    BeforePropertyValue,
}
