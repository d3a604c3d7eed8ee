/*
 * Removes from a JSON tree every array element whose string value equals the resource item's name,
 * then writes the remaining elements back as a new array. invoke reads an array from a nested
 * object of the root, filters it, and stores the result under a key of another nested object. The
 * keys come from a five-entry table that the companion object decodes once, when the class is
 * first used.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class FilterEntriesAction(private val resource: ResourceRef) : Function1<ObjectNode, Unit> {
    override fun invoke(root: ObjectNode) {
        val parent = root.get(strings[2]).optObject()
        val entries = parent.get(strings[1]).optArray()
        // When the array is empty, the target object is left as it is and no key is written.
        if (!entries.isEmpty()) {
            val target = root.get(strings[3]).optObject()
            val key = strings[4]
            val filtered = ArrayList<JsonNode>()
            for (node in entries) {
                // Elements are compared by their string form, and every matching element is
                // dropped, including duplicates.
                if (node.optString() == resource.item.name) {
                    continue
                }
                filtered.add(node)
            }
            // replace overwrites any value already stored under the key.
            target.replace(key, toJsonArray(filtered))
        }
    }

    companion object {
        /**
         * Each chunk's length is read from the character that follows the previous chunk. When the
         * first buffer runs out, a second buffer with its own starting length and key fills the
         * rest of the table.
         */
        private val strings: Array<String> = run {
            val result = Array(5) { "" }
            var count = 0
            var encoded = ""
            var length = "".length
            var chunk = 3
            var pos = -1
            var key = 12
            var second = false
            while (true) {
                pos++
                result[count++] = decodeString(key, toXorChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].code
                    continue
                }
                if (second) {
                    break
                }
                // Switch to the second block of encoded strings.
                encoded = ""
                length = "".length
                chunk = 6
                pos = -1
                key = 72
                second = true
            }
            result
        }

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a single-character chunk is flipped with a fixed value before decoding. Longer
            // chunks go straight to decodeString.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        // Decodes an encoded string constant with a rotating key.
        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 89
                    2 -> 14
                    3 -> 77
                    4 -> 65
                    5 -> 46
                    else -> 1
                }
                // The mask is picked by position modulo 7, so the pattern repeats every seven
                // characters. Because XOR undoes itself, applying this step twice returns the
                // input.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
