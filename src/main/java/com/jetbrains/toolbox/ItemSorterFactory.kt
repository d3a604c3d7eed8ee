/*
 * Builds an ItemSorter from a config object by taking the child under a decoded key and passing it
 * through asObject. The key comes from a two-entry table decoded once when the companion object is
 * initialized. The table uses a length-prefixed, XOR-masked layout.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class ItemSorterFactory {
    fun createFor(config: ObjectNode): ItemSorter {
        val node = config.get(strings[1])
        return ItemSorter(node.asObject())
    }

    companion object {
        private val strings: kotlin.Array<String> = decodeStrings()

        // Each entry is preceded by a char holding its length.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): kotlin.Array<String> {
            val result = arrayOfNulls<String>(2)
            val data = ""
            var count = 0
            var length = 8
            var index = -1
            // First entry spans 8 chars and each later entry is led by its length char; in
            // toChars, a one-char entry gets an extra XOR with 0x10.
            while (true) {
                index++
                result[count++] = decode(43, toChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    break
                }
                length = data[index].code
            }
            return result as kotlin.Array<String>
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x10).toChar()
            }
            return cs
        }

        // XORs every char with the key and a mask that cycles over seven values.
        private fun decode(key: Int, cs: CharArray): String {
            // The mask index wraps every 7 chars, so char 7 reuses the mask of char 0, 66,
            // combined with key 43.
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 66
                    1 -> 85
                    2 -> 37
                    3 -> 58
                    4 -> 54
                    5 -> 55
                    else -> 16
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
