/*
 * Tests a JSON node by comparing two of its text fields with the kind and name given to the
 * constructor. The constructor values are the expected values, while the field keys come from a
 * string table built once in the companion object. The class is itself a `(JsonNode) -> Boolean`,
 * so it can be passed straight to filtering calls.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode

internal class NameValueFilter(private val expectedKind: String, private val expectedName: String) : (JsonNode) -> Boolean {
    override fun invoke(node: JsonNode): Boolean = matches(node)

    companion object {
        // Built once, when the class is initialized; `matches` reads entries 1 and 0.
        private val decodedStrings = decodeStrings()

        // Decodes the obfuscated string table
        private fun decodeStrings(): Array<String> {
            val array = arrayOfNulls<String>(2)
            var arrayIndex = 0
            val data = ""
            val length = data.length
            var chunk = 10
            var pos = -1
            while (true) {
                pos++
                array[arrayIndex++] = xorDecode(52, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST") return array as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-char chunk gets this extra XOR; longer chunks pass through unchanged.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x72).toChar()
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 62
                    1 -> 3
                    2 -> 42
                    3 -> 102
                    4 -> 116
                    5 -> 124
                    else -> 114
                }
                // Each char is XORed with the key combined with a mask that cycles every seven
                // positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun matches(node: JsonNode): Boolean {
        val entry = node.asObject()
        // `textValue()` is null for non-text nodes, so the comparison is false; `&&` skips the
        // name check when the kind differs.
        return entry.get(decodedStrings[1]).textValue() == expectedKind && entry.get(decodedStrings[0]).textValue() == expectedName
    }
}
