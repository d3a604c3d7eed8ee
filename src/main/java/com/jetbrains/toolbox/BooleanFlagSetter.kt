/*
 * Writes one boolean, fixed at construction, into a Jackson ObjectNode and returns that same node,
 * so it can be chained as an ObjectNode transform. The property name comes from a table built once
 * in the companion object.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class BooleanFlagSetter(
    private val enabled: Boolean
) : (ObjectNode) -> ObjectNode {
    companion object {
        // Field names are stored encoded and decoded once when the class loads.
        private val messages: Array<String> = run {
            val result = Array(2) { "" }
            var count = 0
            val packed = ""
            val length = packed.length
            var chunk = 2
            var offset = -1
            while (true) {
                // offset starts at -1, so this lands on 0 for the first chunk and later steps past
                // the length character.
                offset++
                result[count++] = decode(16, unmask(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) break
                // The char after a chunk gives the next chunk's length as its code.
                chunk = packed[offset].code
            }
            result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 2).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 47
                    1 -> 15
                    2 -> 43
                    3 -> 100
                    4 -> 94
                    5 -> 64
                    else -> 2
                }
                // Each char is XORed with key xor salt; with key 16 at index 0 that is 16 xor 47 =
                // 63, and salts repeat every 7 positions.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(json: ObjectNode): ObjectNode {
        // Only messages[1] is used; put replaces any value already under that name.
        json.put(messages[1], enabled)
        return json
    }
}
