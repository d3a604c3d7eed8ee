/*
 * Tells whether an id equals the first entry of a two-slot string table. The companion builds the
 * table once at class load by splitting a packed string into length-prefixed chunks and unmasking
 * each chunk with decode.
 */
package com.jetbrains.toolbox

class TargetChecker {
    fun matchesTarget(
        id: String,
    ): Boolean {
        return id == strings[0]
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored XOR-encoded in length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = "".length
            var chunk = '\u0007'.code
            var pos = -1
            // The first chunk is 7 chars from index 0. The char after each chunk holds the next
            // chunk's length, and pos++ skips over it, so with a length char at index 7 the second
            // chunk starts at 8.
            while (true) {
                pos++
                decoded[count++] = decode(87, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            return decoded as Array<String>
        }

        private fun prepare(
            value: String,
        ): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decode(
            key: Int,
            chars: CharArray,
        ): String {
            // Each char is XORed with key xor a mask that repeats every 7 positions; index 9 uses
            // 9 % 7 = 2, the third mask.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 63
                    1 -> 36
                    2 -> 109
                    3 -> 37
                    4 -> 77
                    5 -> 108
                    else -> 56
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
