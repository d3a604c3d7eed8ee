/*
 * Writes a key string and a value string into an ObjectNode under the first two of three field
 * names. The names live in the companion, so they are decoded once per class rather than per
 * instance, and every instance writes the same two field names.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class UserInfoWriter(private val key: String, private val value: String): Function1<ObjectNode, Unit> {
    companion object {
        // Field names are kept encoded as length-prefixed chunks of one string.
        private val names: Array<String?> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val packedLength = "".length
            // The first chunk has length 14; after it, each chunk's length is read from the
            // character just before that chunk.
            var chunkLength = '\u000e'.toInt()
            var index = -1
            while (true) {
                index++
                result[count++] = decode(117, unmask(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packedLength) {
                    break
                }
                chunkLength = packed[index].toInt()
            }
            result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x46).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 41
                    1 -> 120
                    2 -> 110
                    3 -> 24
                    4 -> 16
                    5 -> 64
                    else -> 70
                }
                // Each position is XORed with seed 117 combined with one of seven masks, chosen by
                // the position modulo seven.
                chars[i] = (chars[i].toInt() xor (seed xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }
    }

    override operator fun invoke(node: ObjectNode) = with(node) {
        writeTo(this)
    }

    fun writeTo(node: ObjectNode) {
        node.put(names[0], key)
        // Because put overwrites, a repeated writeTo replaces both fields instead of adding new
        // ones.
        node.put(names[1], value)
    }

}
