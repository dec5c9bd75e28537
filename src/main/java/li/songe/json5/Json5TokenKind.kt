package li.songe.json5

public enum class Json5TokenKind {
    LeftBrace,
    RightBrace,
    LeftBracket,
    RightBracket,
    Comma,
    Colon,
    String,
    Number,
    Identifier,
    Whitespace,
    LineBreak,
    LineComment,
    BlockComment,
    Invalid,
    ;

    /**
     * Trivia carry no syntax: the parser skips them, and the formatter drops them and writes the
     * comments again from the document's comments.
     */
    internal fun isTrivia(): Boolean = this == Whitespace || this == LineBreak || isComment()

    internal fun isComment(): Boolean = this == LineComment || this == BlockComment
}
