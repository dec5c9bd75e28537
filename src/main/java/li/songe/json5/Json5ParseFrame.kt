/*
 * Common type for the parser's stack of open containers, each recording its start offset.
 */
package li.songe.json5

internal sealed interface Json5ParseFrame<V> {
    val start: Int
}
