/*
 * Writes two string fields, key and value, into an ObjectNode under the second and third of three
 * decoded names. invoke calls writeTo directly instead of going through with, and the effect is
 * the same. The names are built once in the companion, so every instance shares them.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class SessionInfoWriter(private val key: String, private val value: String): Function1<ObjectNode, Unit> {
    companion object {
        // Field names are kept encoded as length-prefixed chunks of one string.
        private val names: Array<String?> = run {
            // Slots are filled in chunk order, so names[1] and names[2] are the second and third
            // chunks.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val packedLength = "".length
            var chunkLength = '\t'.toInt()
            var index = -1
            while (true) {
                index++
                result[count++] = decode(80, unmask(packed.substring(index, index + chunkLength)))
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
            // A one-character chunk is XORed once more here before decode applies its own masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 14
                    1 -> 64
                    2 -> 117
                    3 -> 57
                    4 -> 8
                    5 -> 95
                    else -> 84
                }
                chars[i] = (chars[i].toInt() xor (seed xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }
    }

    override operator fun invoke(node: ObjectNode) = writeTo(node)

    fun writeTo(node: ObjectNode) {
        node.put(names[1], key)
        // put overwrites any existing field with the same name, so calling writeTo twice still
        // leaves one key field and one value field.
        node.put(names[2], value)
    }

}
