/*
 * Kinds of parse problems. ExpectedValue is also produced by Json5Document when there is no root.
 */
package li.songe.json5

public enum class Json5DiagnosticCode {
    UnexpectedCharacter,
    UnexpectedToken,
    ExpectedValue,
    ExpectedProperty,
    ExpectedColon,
    ExpectedCommaOrEnd,
    InvalidNumber,
    InvalidIdentifier,
    InvalidEscape,
    UnclosedString,
    UnclosedBlockComment,
    UnclosedContainer,
    MismatchedClosingToken,
}
