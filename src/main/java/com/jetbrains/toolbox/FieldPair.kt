/*
 * Holds two JSON object nodes as a value pair whose equality and hashing depend on both nodes in
 * order, so swapping them gives a different pair. toString joins the two nodes with entries from a
 * string table. The companion's init fills that table with two unpack calls that use different
 * keys. The second call starts at the index the first one returns, so both write into one
 * four-slot array.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class FieldPair(val first: ObjectNode, val second: ObjectNode) {

    override fun toString(): String =
            strings[3] + first + strings[0] + second + ""

    override fun hashCode(): Int {
        var result = first.hashCode()
        // Uses the usual multiply-by-31 combination, so first contributes first.hashCode() * 31
        // and second's hash is added, which keeps hashCode consistent with equals.
        result = result * 31 + second.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean = this === other || other is FieldPair && first == other.first && second == other.second

    companion object {
        // Scrambled string table, unpacked once when the class is loaded
        private val strings: Array<String>

        init {
            val table = arrayOfNulls<String>(4)
            val index = unpack(table, 0, "", '\u0007', 41)
            unpack(table, index, "", '\u0004', 94)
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
            // Single-character segments get an extra XOR with 0x57 before the positional decode,
            // which every segment goes through.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x57).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 114
                    1 -> 2
                    2 -> 17
                    3 -> 10
                    4 -> 108
                    5 -> 99
                    else -> 87
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
