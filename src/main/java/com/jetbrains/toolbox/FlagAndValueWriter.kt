/*
 * Writes a boolean flag and a JSON subtree into a Jackson ObjectNode. Both field names come from
 * the companion's names array, which is filled once on first use by splitting a packed string into
 * chunks and decoding each chunk.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class FlagAndValueWriter(private val flag: Boolean, private val value: JsonNode): Function1<ObjectNode, Unit> {
    companion object {
        // Field names are kept encoded as length-prefixed chunks of one string.
        private val names: Array<String?> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val packedLength = "".length
            var chunkLength = '\u0007'.toInt()
            var index = -1
            while (true) {
                index++
                result[count++] = decode(80, unmask(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packedLength) {
                    break
                }
                // After a first chunk at positions 0 to 6, position 7 holds the next length n; the
                // loop's index++ skips that character, so the next chunk is positions 8 to 7+n.
                chunkLength = packed[index].toInt()
            }
            result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x69).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 5
                    1 -> 42
                    2 -> 37
                    3 -> 75
                    4 -> 66
                    5 -> 107
                    else -> 105
                }
                // Each character is XORed with the seed combined with a mask that repeats every
                // seven positions, so position 7 reuses the mask of position 0.
                chars[i] = (chars[i].toInt() xor (seed xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }
    }

    override operator fun invoke(node: ObjectNode) = with(node) {
        writeTo(this)
    }

    fun writeTo(node: ObjectNode) {
        node.put(names[0], flag)
        // replace sets value as this field's node and overwrites any existing field of that name.
        node.replace(names[1], value)
    }

}
