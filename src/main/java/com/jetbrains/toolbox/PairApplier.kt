/*
 * Combines two JSON objects into one removeMatching call on SettingsStore2. One value comes from
 * second, and two come from a nested object inside first. The field names are decoded once into a
 * five-slot table from two packed strings in a row, each with its own first chunk length and key.
 * Both objects must be supplied at construction, before invoke runs.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class PairApplier(val first: ObjectNode, val second: ObjectNode) : (SettingsStore2) -> Unit {
    companion object {
        // Unpacks the length-prefixed chunks of two packed strings, each with its own key
        @Suppress("UNCHECKED_CAST")
        private val names: Array<String> = run {
            // The five slots are shared by both passes, and count keeps growing across them, so
            // the second string's names follow the first's.
            val result = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 9
            var key = 51
            var pos = -1
            var secondPass = false
            while (true) {
                pos++
                result[count++] = decodeString(key, decodeChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // More data is left in the current string, so its next length character is read
                // and decoding goes on.
                if (pos < packedLength) {
                    chunkLength = packed[pos].code
                    continue
                }
                // Both strings are finished once the second one runs out.
                if (secondPass) {
                    break
                }
                // Switches to the second packed string. The length goes to 10 and the key to 21,
                // and pos is reset to -1 so that the first chunk starts at index 0.
                secondPass = true
                packed = ""
                packedLength = packed.length
                chunkLength = 10
                key = 21
                pos = -1
            }
            result as Array<String>
        }

        private fun decodeChars(
            org: String,
        ): CharArray {
            val sa = org.toCharArray()
            if ((sa.size) < 2) {
                sa[0] = (sa[0].code.xor(112).toChar())
            }
            return sa
        }

        // XORs each character with the key combined with a position-dependent mask
        private fun decodeString(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                // For example, at position 0 the mask is 106. That gives 51 xor 106 = 89 in the
                // first pass and 21 xor 106 = 127 in the second.
                val mask = when (pos % 7) { 0 -> 106; 1 -> 120; 2 -> 34; 3 -> 84; 4 -> 10; 5 -> 74; else -> 112 }
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    override fun invoke(settings: SettingsStore2) {
        // first is expected to hold an object under names[4]; it supplies the second and third
        // arguments.
        val r: ObjectNode = this.first.get(names[4]).asObject()
        settings.removeMatching(this.second.get(names[0]).optString(), r.get(names[2]).optString(), r.get(names[3]).optString())
    }

}
