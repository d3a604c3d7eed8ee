/*
 * Converts one byte to a two-character lowercase hexadecimal string. The conversion is available
 * as a function value and as a named method. When the object initializes, it also builds one
 * private string with its own XOR routine.
 */
package com.jetbrains.toolbox

internal object ByteToHexConverter : (Byte) -> CharSequence {

    private val hexCheckMessage = decrypt(56, decodeChars(""))
    override operator fun invoke(b: Byte) = toHex(b)

    /**
     * The mask with 0xFF maps negative bytes to 128..255, so -1 becomes 255 and prints "ff".
     * Values below 16 give one digit and get a leading '0', so 10 gives "0a".
     */
    fun toHex(b: Byte): CharSequence =
        Integer.toHexString(
            b.toInt() and 0xFF).let { if (it.length == 2) it else '0' + it }

    /**
     * Only a one-character input has its first char XORed with 2. Longer inputs are returned
     * unchanged.
     */
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            val c = chars[0].toInt()
            chars[0] = (c xor 2).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with i combined with a value chosen by position modulo 7, so the pattern
     * repeats every seven chars. The result is interned, so equal outputs share one instance.
     */
    private fun decrypt(i: Int, chars: CharArray): String {
        for (j in chars.indices) {
            val i2 = i
            val randMod7 = when (j % 7) {
                0 -> 69
                1 -> 93
                2 -> 64
                3 -> 102
                4 -> 11
                5 -> 92
                else -> 2
            }
            val c = chars[j].toInt() xor (i2 xor randMod7)
            chars[j] = c.toChar()
        }
        val s2 = String(chars)
        return s2.intern()
    }
}
