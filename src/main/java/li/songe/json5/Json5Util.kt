package li.songe.json5

import java.math.BigInteger

/**
 * The chars that end a line, the same ones the scanner makes LineBreak tokens of.
 */
internal val newLineChars = charArrayOf('\n', '\r', '\u2028', '\u2029')

/**
 * Removes and returns the last item, so a MutableList serves as a stack.
 */
internal fun <T> MutableList<T>.pop(): T = removeAt(lastIndex)

/**
 * JSON5 names are ECMAScript 5.1 IdentifierNames: a Unicode letter (Lu, Ll, Lt, Lm, Lo, Nl), '$'
 * or '_' starts one.
 */
internal fun isIdStartChar(ch: Char): Boolean =
    ch.isLetter() || ch.category == CharCategory.LETTER_NUMBER || ch == '$' || ch == '_'

/**
 * After the first char, combining marks, decimal digits, connector punctuation, ZWNJ and ZWJ may
 * follow as well.
 */
internal fun isIdContinueChar(ch: Char): Boolean = isIdStartChar(ch) || ch == '\u200C' || ch == '\u200D' ||
    when (ch.category) {
        CharCategory.NON_SPACING_MARK,
        CharCategory.COMBINING_SPACING_MARK,
        CharCategory.DECIMAL_DIGIT_NUMBER,
        CharCategory.CONNECTOR_PUNCTUATION,
            -> true

        else -> false
    }

internal fun isHexDigit(ch: Char): Boolean = ch in '0'..'9' || ch in 'a'..'f' || ch in 'A'..'F'

/**
 * ASCII digits only; null, past the end of the source, is no digit.
 */
internal fun isDigit(ch: Char?): Boolean = ch != null && ch in '0'..'9'

internal fun isPowerStartChar(ch: Char?): Boolean = ch == 'e' || ch == 'E'

/**
 * Hex digits of any length to the same number in decimal, so "1F" gives "31" and no digits are
 * lost past Long.
 */
internal fun hexToDecimalString(hex: String): String = BigInteger(hex, 16).toString()
