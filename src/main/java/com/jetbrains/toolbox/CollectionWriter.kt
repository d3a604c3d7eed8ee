/*
 * Writes a collection into a Jackson ObjectNode. invoke converts each value with toJsonElement,
 * wraps the results with toJsonArray and replaces one field of the node with that array, keeping
 * the collection's iteration order. The field name comes from a string table built once in the
 * companion, where decodeStrings cuts a packed text into chunks and passes each one through
 * prepareChars and then decodeChars.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class CollectionWriter(private val values: Collection<Any?>) : (ObjectNode) -> Unit {
    override fun invoke(json: ObjectNode) {
        // replace overwrites any existing field of that name instead of adding a second one.
        json.replace(strings[1], toJsonArray(values.map { toJsonElement(it) }))
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // each character is XOR-ed with the key and a position-dependent mask
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven positions; for example, with key 90 at index 9, 9 %
                // 7 = 2 selects mask 15, so the character is XOR-ed with 90 xor 15 = 85.
                val mask = when (index % 7) {
                    0 -> 53
                    1 -> 35
                    2 -> 15
                    3 -> 120
                    4 -> 47
                    5 -> 7
                    else -> 30
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk gets an extra XOR here before decodeChars, so in total its
            // only character is XOR-ed with the key, 53 and 0x1e.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x1e).toChar()
            }
            return chars
        }

        private fun decodeStrings(): Array<String> {
            val result = Array<String>(2) { "" }
            var count = 0
            val data = ""
            val end = data.length
            var size = 9
            // pos starts at -1 so the first increment lands on 0; after that, each chunk is
            // preceded by one character whose code is that chunk's length, and the increment steps
            // over it.
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeChars(90, prepareChars(data.substring(pos, pos + size)))
                pos += size
                if (pos >= end) {
                    break
                }
                size = data[pos].toInt()
            }
            return result
        }
    }
}
