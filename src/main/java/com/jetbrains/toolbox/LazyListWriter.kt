/*
 * Puts the object built from TimeoutWriter into an ObjectNode, so a node written by this writer
 * carries the timeout setting one level down. Its field name is the second entry of names, decoded
 * from chunks of a packed string when the object is first used.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal object LazyListWriter: Function1<ObjectNode, Unit> {
    override operator fun invoke(node: ObjectNode) = with(node) {
        writeTo(this)
    }

    fun writeTo(node: ObjectNode) {
        node.replace(names[1], buildObject(TimeoutWriter))
    }

    // Field names are kept encoded as length-prefixed chunks of one string.
    private val names: Array<String?> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val packedLength = "".length
        // The first chunk is nine characters long; each later length is read from the character
        // just before its chunk.
        var chunkLength = '\t'.toInt()
        var index = -1
        while (true) {
            index++
            result[count++] = decode(82, unmask(packed.substring(index, index + chunkLength)))
            index += chunkLength
            // The loop ends as soon as the cursor reaches or passes the end of the packed string.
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
            chars[0] = (chars[0].toInt() xor 0x7f).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 29
                1 -> 95
                2 -> 15
                3 -> 56
                4 -> 26
                5 -> 75
                else -> 127
            }
            chars[i] = (chars[i].toInt() xor (seed xor mask)).toChar()
        }
        return (String(chars) as java.lang.String).intern()
    }
}
