/*
 * Accepts only directories whose whole name matches a regex made by weaving strings[1] around each
 * character of pattern. The three-entry string table is decoded once, in the companion, from a
 * single segment of length-prefixed entries with key 122.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryPatternFilter(val pattern: String) : FileFilter {
    override fun accept(file: File): Boolean {
        // An empty old value makes replace insert strings[1] at both ends and between characters,
        // e.g. "x" becomes strings[1]+"x"+strings[1].
        return file.isDirectory && file.name.matches(Regex(pattern.replace("", strings[1])))
    }

    companion object {
        // String table, stored as masked length-prefixed entries and decoded on class load
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(3)
            var index = 0
            val data = ""
            var chunk = 4
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(122, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                // With one segment, the walk stops as soon as pos passes its end.
                if (pos >= data.length) break
                // The next entry's length is the code of the character that follows the previous
                // entry.
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 52
                    1 -> 115
                    2 -> 57
                    3 -> 75
                    4 -> 39
                    5 -> 12
                    else -> 107
                }
                // Each character is XORed with key xor the mask for its index modulo 7.
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
