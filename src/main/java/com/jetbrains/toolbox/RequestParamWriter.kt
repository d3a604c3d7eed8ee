package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Puts the owner's data into the given [ObjectNode] under a fixed key.
 *
 * @property owner The [ProductEntry] whose data is written into the node.
 */
internal class RequestParamWriter(private val owner: ProductEntry) : (ObjectNode) -> Unit {
    override fun invoke(node: ObjectNode) {
        writeParams(node)
    }

    fun writeParams(node: ObjectNode) {
        node.replace(keys[1], ProductEntry.extractData(owner))
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val keys: Array<String> = arrayOfNulls<String>(2).also {
            unpack("", 123, 9, it, 0)
        } as Array<String>

        // Splits a packed string of length-prefixed chunks into [target]; returns the next free index.
        private fun unpack(packed: String, key: Int, firstLength: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                target[count++] = decode(key, toKeyChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) return count
                chunkLength = packed[pos].code
            }
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        // Reverses the position-dependent XOR applied to the stored string constants.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 113
                    1 -> 52
                    2 -> 65
                    3 -> 114
                    4 -> 76
                    5 -> 21
                    else -> 60
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
