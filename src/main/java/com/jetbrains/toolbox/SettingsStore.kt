/*
 * Wraps one product entry of the descriptor, a Jackson ObjectNode, and reads its name, version and
 * enabled flag on each access. The keys come from a four-entry string table decoded once, in the
 * companion, from two segments of length-prefixed entries.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class SettingsStore(private val store: ObjectNode) {
    val name: String get() = store.get(strings[2]).optString()
    val version: String get() = store.get(strings[3]).optString()
    /**
     * true is passed as the default to optBoolean, while name and version are read with no
     * default.
     */
    val isEnabled: Boolean get() = store.get(strings[0]).optBoolean(true)

    companion object {
        // String table, stored as two masked segments of length-prefixed entries and decoded on class load
        private val strings: Array<String> = run {
            // The first segment is decoded with key 31 and a first length of 19, the second with
            // key 44 and a first length of 9; every later length is the code of the character
            // after the previous entry.
            val table = arrayOfNulls<String>(4)
            var index = 0
            var data = ""
            var key = 31
            var chunk = 19
            var pos = -1
            var lastSegment = false
            while (true) {
                pos++
                table[index++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastSegment) break
                // The flag lets the walk switch segments exactly once; the second time a segment
                // runs out, the loop ends.
                lastSegment = true
                data = ""
                key = 44
                chunk = 9
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character entries get this extra XOR.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 41
                    1 -> 9
                    2 -> 124
                    3 -> 123
                    4 -> 28
                    5 -> 107
                    else -> 62
                }
                // Each character is XORed with key xor the mask for its index modulo 7.
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
