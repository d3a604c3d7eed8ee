/*
 * Accepts a directory only when its whole name matches a regex made of the given prefix followed
 * by the third entry of a table. The companion decodes that three-entry table once when the class
 * is loaded.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

class PatternDirectoryFilter(
    private val prefix: String
) : FileFilter {

    override fun accept(file: File): Boolean {
        val name = file.name
        // The Regex is built again on every accept call; matches needs the entire name to match,
        // not just its start.
        val regex = Regex(prefix + strings[2])
        // Because of short-circuit evaluation, isDirectory is checked only for names that match.
        return regex.matches(name) && file.isDirectory
    }

    companion object {
        private val strings: Array<String>

        init {
            val decoded = Array(3) { "" }
            var count = 0
            // strings are stored encrypted, each entry preceded by its length
            val data = ""
            val length = data.length
            var entryLength = 2
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decrypt(113, toChars(data.substring(pos, pos + entryLength)))
                pos += entryLength
                if (pos >= length) {
                    break
                }
                // The code point of the character after an entry gives the next entry's length.
                entryLength = data[pos].code
            }
            strings = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character entry gets an extra XOR with 0x39 before the position masks.
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        // each character is XORed with the key and a mask chosen by its position
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 32
                    1 -> 59
                    2 -> 55
                    3 -> 100
                    4 -> 121
                    5 -> 124
                    else -> 57
                }
                // With key 113 and i = 0 the combined value is 113 xor 32 = 81.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
