/*
 * Holds a build tag that is rebuilt from a packed character table when the object loads, and
 * returns it through a getter that Java callers can use as a plain static method.
 */
package com.jetbrains.toolbox

object BuildConstants {
    private val strings: Array<String> = decodeTable()

    /**
     * Declared after strings because properties are initialized in declaration order; if it came
     * first, it would read a table that is not built yet.
     */
    private val buildTag: String = strings[1]

    @JvmStatic
    fun getBuildTag(): String {
        return this.buildTag
    }

    // Unpacks the obfuscated string table.
    private fun decodeTable(): Array<String> {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val length = packed.length
        var pieceLength = 63
        var position = -1
        while (true) {
            position++
            result[count++] = decode(27, toChars(packed.substring(position, position + pieceLength)))
            position += pieceLength
            if (position >= length) {
                break
            }
            // Each piece's length is read from the character just after the previous piece, so the
            // loop steps over that length character before it takes the next substring.
            pieceLength = packed[position].code
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 34
                1 -> 90
                2 -> 82
                3 -> 91
                4 -> 65
                5 -> 111
                else -> 107
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
