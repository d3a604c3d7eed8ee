/*
 * Accepts file names that end with the second entry of a two-entry string table, which is decoded
 * once when the object is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object ExtensionFilter : FilenameFilter {

    /**
     * The loop fills slots in order; the array has only two slots, so a third entry would throw
     * ArrayIndexOutOfBoundsException.
     */
    private val strings: Array<String> = run {
        val decoded = Array(2) { "" }
        var count = 0
        // strings are stored encrypted, each entry preceded by its length
        val data = ""
        val length = data.length
        var entryLength = 4
        var pos = -1
        while (true) {
            pos++
            decoded[count++] = decrypt(97, toChars(data.substring(pos, pos + entryLength)))
            pos += entryLength
            if (pos >= length) {
                break
            }
            // The character just after an entry gives, by its code point, the length of the next
            // entry; pos++ at the top of the loop then steps past it.
            entryLength = data[pos].code
        }
        decoded
    }

    override fun accept(d: File, name: String): Boolean =
        name.endsWith(strings[1])

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character entry gets an extra XOR with 0x3c before decrypt applies its position
        // masks.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3c).toChar()
        }
        return chars
    }

    // each character is XORed with the key and a mask chosen by its position
    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 63
                1 -> 52
                2 -> 126
                3 -> 42
                4 -> 32
                5 -> 40
                else -> 60
            }
            // With key 97 and i = 0 the combined value is 97 xor 63 = 94; masks repeat every seven
            // characters, so i = 7 uses 63 again.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
