/*
 * Wraps a JSON object node and reduces it to one integer read from a single field, and equality,
 * hashing, ordering and the positive check all go through parseNumber. Two instances over
 * different nodes are therefore equal whenever that integer matches. The field name comes from a
 * string table built once in the companion's init by unpack, which splits a packed string into
 * length-prefixed segments and runs each through decode.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class BuildNumber(val value: ObjectNode) : Comparable<BuildNumber> {

    fun parseNumber(): Int = value.get(strings[0]).optInt(0)

    val positive: Boolean
        get() = parseNumber() > 0

    override fun equals(other: Any?): Boolean = other is BuildNumber && parseNumber() == other.parseNumber()

    override fun hashCode(): Int = parseNumber()

    /**
     * Orders by the difference of the two integers, so 5 against 3 gives 2, and a positive result
     * means this one is larger.
     */
    override fun compareTo(other: BuildNumber): Int = parseNumber() - other.parseNumber()

    companion object {
        // Scrambled string table, unpacked once when the class is loaded
        private val strings: Array<String>

        init {
            val table = arrayOfNulls<String>(3)
            unpack(table, 0, "", '\u000b', 92)
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun unpack(table: Array<String?>, start: Int, packed: String, firstLength: Char, key: Int): Int {
            var index = start
            var length = firstLength.code
            var pos = 0
            while (true) {
                table[index++] = decode(key, toChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
                pos++
            }
            return index
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x2b).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 49
                    1 -> 32
                    2 -> 25
                    3 -> 53
                    4 -> 31
                    5 -> 114
                    else -> 43
                }
                // Each char is XORed with the key xor a mask picked by position mod 7; with key
                // 92, position 0 uses 92 xor 49 = 109.
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
