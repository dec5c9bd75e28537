/*
 * How a property key was written: bare identifier, single-quoted or double-quoted.
 */
package li.songe.json5

public enum class Json5PropertyNameStyle {
    Identifier,
    SingleQuoted,
    DoubleQuoted,
}
