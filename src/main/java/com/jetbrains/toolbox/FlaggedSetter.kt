/*
 * Holds a JSON object and a boolean, and applies them to SettingsStore2 as a single option write.
 * The store's setOption gets the text of one field of the object, a fixed option name and the
 * flag. Both names come from a table that is decoded once, when the companion initializes, from
 * length-prefixed chunks.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class FlaggedSetter(val target: ObjectNode, val flag: Boolean) : (SettingsStore2) -> Unit {
    companion object {
        // Unpacks the length-prefixed chunks of the packed string
        @Suppress("UNCHECKED_CAST")
        private val names: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val packedLength = packed.length
            // With a first length of 2, characters 0 and 1 form the first name, character 2 gives
            // the next length, and decoding resumes at character 3; the loop stops once pos
            // reaches the end.
            var chunkLength = 2
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(62, decodeChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packedLength) {
                    break
                }
                chunkLength = packed[pos].code
            }
            result as Array<String>
        }

        private fun decodeChars(
            org: String,
        ): CharArray {
            val sa = org.toCharArray()
            // Only a one-character array has its character XORed with 64.
            if ((sa.size) < 2) {
                sa[0] = (sa[0].code.xor(64).toChar())
            }
            return sa
        }

        // XORs each character with the key combined with a position-dependent mask
        private fun decodeString(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                // For example, at position 4 the mask is 100, so each character is XORed with 62
                // xor 100 = 90.
                val mask = when (pos % 7) { 0 -> 20; 1 -> 36; 2 -> 69; 3 -> 52; 4 -> 100; 5 -> 9; else -> 64 }
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    /**
     * names[1] picks the field read from target, and names[2] is passed to the store as the option
     * name.
     */
    override fun invoke(store: SettingsStore2) {
        store.setOption(this.target.get(names[1]).optString(), names[2], this.flag)
    }

}
