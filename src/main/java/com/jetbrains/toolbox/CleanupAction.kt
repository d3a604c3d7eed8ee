/*
 * Removes one field from a Jackson ObjectNode, but only when the sorter that ItemSorter.factory
 * creates for that node reports a non-empty source. The field's name is entry 1 of a two-entry
 * string table built once, when the object is initialized. Because the object is a function of
 * ObjectNode, it can be passed as a callback, and invoke only forwards to removeIfPresent.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal object CleanupAction : (ObjectNode) -> Unit {

    private val strings: Array<String?> = decodeStrings()

    // Builds the obfuscated string table from one encoded source.
    private fun decodeStrings(): Array<String?> {
        val table = arrayOfNulls<String>(2)
        var index = 0
        val source = ""
        val length = "".length
        var chunkLength = 3
        var offset = -1
        while (true) {
            offset++
            table[index++] = decode(104, mask(source.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) {
                break
            }
            // Each later chunk takes its length from the code of the character right after the
            // previous chunk. The offset++ at the top of the loop then skips that length
            // character.
            chunkLength = source[offset].code
        }
        return table
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val salt = when (position % 7) {
                0 -> 74
                1 -> 46
                2 -> 38
                3 -> 13
                4 -> 121
                5 -> 45
                else -> 127
            }
            chars[position] = (chars[position].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }

    override fun invoke(p1: ObjectNode) {
        removeIfPresent(p1)
    }

    fun removeIfPresent(json: ObjectNode) {
        if (ItemSorter.factory.createFor(json).getSource().size() == 0) {
            return
        }
        json.remove(strings[1])
    }
}
