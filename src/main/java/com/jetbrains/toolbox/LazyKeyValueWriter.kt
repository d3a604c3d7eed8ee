/*
 * Sets one field of an ObjectNode to the object built from LazyListWriter. This is one level of
 * the chain LazyValueWriter, LazyKeyValueWriter, LazyListWriter, TimeoutWriter, in which each
 * writer nests the next through buildObject. The field name is decoded once, when the object is
 * initialised.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal object LazyKeyValueWriter: Function1<ObjectNode, Unit> {
    override operator fun invoke(node: ObjectNode) = with(node) {
        writeTo(this)
    }

    fun writeTo(node: ObjectNode) {
        node.replace(names[0], buildObject(LazyListWriter))
    }

    // Field names are kept encoded as length-prefixed chunks of one string.
    private val names: Array<String?> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val packedLength = "".length
        var chunkLength = '\u0006'.toInt()
        var index = -1
        while (true) {
            index++
            result[count++] = decode(113, unmask(packed.substring(index, index + chunkLength)))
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
        // Single-character chunks get one extra XOR before decode; longer chunks pass through
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x6a).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 89
                1 -> 16
                2 -> 38
                3 -> 26
                4 -> 49
                5 -> 16
                else -> 106
            }
            chars[i] = (chars[i].toInt() xor (seed xor mask)).toChar()
        }
        // Interning returns the pooled instance, so an equal name decoded elsewhere is the same
        // String object.
        return (String(chars) as java.lang.String).intern()
    }

}
