/*
 * Steps of object parsing: property or end, then colon, value, and comma or end.
 */
package li.songe.json5

internal enum class Json5ObjectState {
    PropertyOrEnd,
    Colon,
    Value,
    CommaOrEnd,
}
