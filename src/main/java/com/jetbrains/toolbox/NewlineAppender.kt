/*
 * Appends a single line feed to a string. When the object initializes, it also builds one private
 * string with its own XOR routine.
 */
package com.jetbrains.toolbox

internal object NewlineAppender : (String) -> String {

    private val stringCheckMessage = decrypt(23, decodeChars(""))
    /**
     * The appended char is always a bare '\n', whatever the platform's line separator.
     */
    override operator fun invoke(s: String): String = s + '\n'

    /**
     * Only a one-character input has its first char XORed with 118.
     */
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            val c = chars[0].toInt()
            chars[0] = (c xor 118).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with i combined with a value chosen by position modulo 7. The result is
     * interned.
     */
    private fun decrypt(i: Int, chars: CharArray): String {
        for (j in chars.indices) {
            val i2 = i
            val randMod7 = when (j % 7) {
                0 -> 98
                1 -> 123
                2 -> 20
                3 -> 14
                4 -> 99
                5 -> 47
                else -> 118
            }
            val c = chars[j].toInt() xor (i2 xor randMod7)
            chars[j] = c.toChar()
        }
        val s2 = String(chars)
        return s2.intern()
    }
}
