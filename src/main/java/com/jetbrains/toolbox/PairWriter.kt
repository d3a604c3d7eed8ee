/*
 * Writes a name and a value into a Jackson ObjectNode as two text fields, and can be passed
 * anywhere a function taking an ObjectNode is expected. The two field names come from a table that
 * the companion decodes once from length-prefixed chunks.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class PairWriter(val name: String, val value: String) : (ObjectNode) -> Unit {
    companion object {
        // Unpacks the length-prefixed chunks of the packed string
        @Suppress("UNCHECKED_CAST")
        private val names: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val packedLength = packed.length
            // The first 10 characters form the first name. The character at index 10 gives the
            // next length, and decoding resumes at index 11.
            var chunkLength = 10
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(39, decodeChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packedLength) {
                    break
                }
                // A length character is never decoded itself; the pos++ at the top of the loop
                // skips it.
                chunkLength = packed[pos].code
            }
            result as Array<String>
        }

        private fun decodeChars(
            org: String,
        ): CharArray {
            val sa = org.toCharArray()
            // Only a one-character array has its character XORed with 15.
            if ((sa.size) < 2) {
                sa[0] = (sa[0].code.xor(15).toChar())
            }
            return sa
        }

        // XORs each character with the key combined with a position-dependent mask
        private fun decodeString(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                // For example, at position 6 the else mask of 15 applies, so each character is
                // XORed with 39 xor 15 = 40.
                val mask = when (pos % 7) { 0 -> 36; 1 -> 4; 2 -> 85; 3 -> 6; 4 -> 27; 5 -> 55; else -> 15 }
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    /**
     * Jackson's put replaces any field that already has the same name, so calling this again
     * overwrites both values instead of adding new ones.
     */
    override fun invoke(node: ObjectNode) {
        node.put(names[2], this.name)
        node.put(names[0], this.value)
    }

}
