/*
 * Writes two values into a given JSON object: the config node under one decoded key and the
 * version of instance under another. Its three-entry key table is decoded from a single buffer,
 * unlike the two-buffer tables in the other actions.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class StoreVersionAction(
    private val appController: AppController,
    private val config: ObjectNode
) : Function1<ObjectNode, Unit> {

    override fun invoke(target: ObjectNode) {
        // Any value already stored under this key is replaced by config.
        target.set<JsonNode>(strings[0], config)
        // Only the first and third table entries are used as keys here.
        target.put(strings[2], instance.version)
    }

    companion object {

        /**
         * There is only one buffer, and the loop stops once the position passes its length. Each
         * next chunk's length comes from the character after the previous chunk.
         */
        private val strings: Array<String> = run {
            val result = Array(3) { "" }
            var count = 0
            val encoded = ""
            val length = "".length
            var chunk = 6
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(85, toXorChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = encoded[pos].code
            }
            result
        }

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        // Decodes an encoded string constant with a rotating key.
        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 34
                    1 -> 118
                    2 -> 61
                    3 -> 114
                    4 -> 36
                    5 -> 94
                    else -> 126
                }
                // The mask is chosen by position modulo 7, so the same character is decoded
                // differently at different positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
