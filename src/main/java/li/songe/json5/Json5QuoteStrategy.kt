/*
 * Picks the quote character for a string, where true means single quotes and false means double;
 * the Prefer variants switch only when the value holds the preferred quote but not the other.
 */
package li.songe.json5

public sealed interface Json5QuoteStrategy {
    public fun quote(value: String): Boolean

    public data object Single : Json5QuoteStrategy {
        override fun quote(value: String): Boolean = true
    }

    public data object Double : Json5QuoteStrategy {
        override fun quote(value: String): Boolean = false
    }

    public data object PreferSingle : Json5QuoteStrategy {
        /**
         * For example, it's yields false, so it gets double quotes.
         */
        override fun quote(value: String): Boolean = value.contains('"') || !value.contains('\'')
    }

    public data object PreferDouble : Json5QuoteStrategy {
        override fun quote(value: String): Boolean = value.contains('"') && !value.contains('\'')
    }
}
