/*
 * Passes a single string to FileIo.joinArguments as a one-element list and returns the result.
 * When the object initializes, it also builds one private string with its own XOR routine.
 */
package com.jetbrains.toolbox

internal object StringEncoder : (String) -> String {

    private val stringCheckMessage = decrypt(85, decodeChars(""))
    override operator fun invoke(s: String): String = FileIo.joinArguments(listOf(s))

    /**
     * Only a one-character input has its first char XORed with 51. Longer inputs are returned
     * unchanged.
     */
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            val c = chars[0].toInt()
            chars[0] = (c xor 51).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with i combined with a value chosen by position modulo 7. The result is
     * interned, so equal outputs share one instance.
     */
    private fun decrypt(i: Int, chars: CharArray): String {
        for (j in chars.indices) {
            val i2 = i
            val randMod7 = when (j % 7) {
                0 -> 78
                1 -> 96
                2 -> 79
                3 -> 4
                4 -> 3
                5 -> 111
                else -> 51
            }
            val c = chars[j].toInt() xor (i2 xor randMod7)
            chars[j] = c.toChar()
        }
        val s2 = String(chars)
        return s2.intern()
    }
}
