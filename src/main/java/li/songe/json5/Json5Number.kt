/*
 * Number that keeps the literal's source text and parses it as a Double on every conversion.
 */
package li.songe.json5

class Json5Number internal constructor(
    val value: String,
) : Number() {
    /**
     * The narrow types go through Int, so a value of "300" gives 44 from toByte.
     */
    override fun toByte(): Byte = value.toDouble().toInt().toByte()
    override fun toDouble(): Double = value.toDouble()
    override fun toFloat(): Float = value.toDouble().toFloat()
    override fun toInt(): Int = value.toDouble().toInt()
    override fun toLong(): Long = value.toDouble().toLong()
    override fun toShort(): Short = value.toDouble().toInt().toShort()
    override fun toString(): String = value
}
