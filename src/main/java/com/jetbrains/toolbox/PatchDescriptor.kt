/*
 * Wraps a Jackson ObjectNode holding one patch description and reads each field from it on every
 * access, using keys from the companion string table, so nothing is cached. The text getters
 * return node values through optString. dependencies keeps only textual array elements, and
 * rawNode hands out a deep copy so callers never alter the wrapped node.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * One patch description backed by a JSON node, with accessors for its fields.
 */
class PatchDescriptor(private val node: ObjectNode) {
    companion object {
        /**
         * Same length-prefixed table scheme as the other classes, with its own keys and masks.
         */
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table: two packed segments, each decoded with its own key.
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(6)
            unpack("", 7, 88, result)
            unpack("", 9, 114, result)
            return result.toTypedArray()
        }

        private fun unpack(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                into.add(decode(key, prepare(data.substring(pos, pos + length))))
                pos += length
                if (pos >= data.length) {
                    return
                }
                length = data[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character pieces get this extra XOR before decoding.
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters and is combined with the segment key.
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 49
                    2 -> 70
                    3 -> 6
                    4 -> 45
                    5 -> 14
                    else -> 15
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun hasApplicationType(): Boolean {
        // Goes through the applicationType getter, so the node is read again on each call.
        return !(applicationType == "")
    }

    val applicationType: String
        get() {
            return node.get(strings[1]).optString()
        }
    val fromVersion: String
        get() {
            return node.get(strings[0]).optString()
        }
    val dependencies: List<String>
        get() {
            // A missing key gives null and an empty list. Otherwise only textual elements are
            // kept: ["a", 1, "b"] yields [a, b].
            val values = node.get(strings[4])
            if (values != null) {
                val collection = ArrayList<String>()
                for (element in values) {
                    val s = if (element.isTextual) element.optString() else null
                    if (s != null) {
                        collection.add(s)
                    }
                }
                return collection
            }
            return emptyList()
        }

    /** What is done with the downloaded package to install it. */
    val action: String
        get() = node.get(strings[2]).optString()

    /** The name the installed executable is given. */
    val fileName: String
        get() = node.get(strings[3]).optString()

    val rawNode: ObjectNode
        get() {
            // A deep copy, so edits by the caller never reach the wrapped node.
            return node.deepCopy()
        }
}
