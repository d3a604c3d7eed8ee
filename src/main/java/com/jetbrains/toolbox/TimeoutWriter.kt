/*
 * This is the innermost writer of the nesting chain. It puts the integer 10000 into an ObjectNode
 * under the first decoded field name. The name is rebuilt from chunks of a packed string when the
 * object is first used and is then reused on every call.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal object TimeoutWriter: Function1<ObjectNode, Unit> {
    override operator fun invoke(node: ObjectNode) = with(node) {
        writeTo(this)
    }

    fun writeTo(node: ObjectNode) {
        node.put(names[0], 10000)
    }

    // Field names are kept encoded as length-prefixed chunks of one string.
    private val names: Array<String?> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val packedLength = "".length
        // The first chunk is eleven characters long; later chunk lengths come from the character
        // that precedes each chunk.
        var chunkLength = '\u000b'.toInt()
        var index = -1
        while (true) {
            index++
            result[count++] = decode(41, unmask(packed.substring(index, index + chunkLength)))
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
            chars[0] = (chars[0].toInt() xor 8).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 53
                1 -> 70
                2 -> 101
                3 -> 110
                4 -> 37
                5 -> 83
                else -> 8
            }
            chars[i] = (chars[i].toInt() xor (seed xor mask)).toChar()
        }
        // Interning makes the decoded name the pooled String instance.
        return (String(chars) as java.lang.String).intern()
    }

}
