/*
 * Accepts only directories whose whole name matches a regex made from strings[0] followed by
 * pattern with strings[3] woven around each of its characters. The companion fills its string
 * table once, on first use, by walking length-prefixed entries and passing each through unmask and
 * then decode.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryNameFilter(val pattern: String) : FileFilter {
    override fun accept(file: File): Boolean {
        // Kotlin's replace with an empty old value inserts strings[3] at both ends and between
        // characters, so pattern "ab" becomes strings[3]+"a"+strings[3]+"b"+strings[3]; the Regex
        // is rebuilt on every call.
        return file.isDirectory && file.name.matches(Regex("${strings[0]}${pattern.replace("", strings[3])}"))
    }

    companion object {
        // String table, stored as two masked segments of length-prefixed entries and decoded on class load
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(4)
            var index = 0
            var data = ""
            // key is used by decode for every entry of the current segment, and chunk is the
            // length of the entry that starts at pos + 1.
            var key = 123
            var chunk = 2
            var pos = -1
            var lastSegment = false
            while (true) {
                pos++
                table[index++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    // The character right after an entry gives the next entry's length as its
                    // code.
                    chunk = data[pos].code
                    continue
                }
                if (lastSegment) break
                // Once the first segment is used up, the walk restarts once on the second segment,
                // with its own key and first length.
                lastSegment = true
                data = ""
                key = 51
                chunk = 4
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character entries get this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 107
                    1 -> 34
                    2 -> 92
                    3 -> 102
                    4 -> 24
                    5 -> 46
                    else -> 107
                }
                // The mask cycles every seven characters.
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
