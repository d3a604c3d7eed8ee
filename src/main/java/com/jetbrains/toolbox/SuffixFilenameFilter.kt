/*
 * Filters directory listings to names ending in one suffix taken from a small decoded string
 * table. The table is built once when the object initialises, using the same length-prefixed
 * segment scheme as `PluginFileResolver` but with its own key and masks.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object SuffixFilenameFilter : FilenameFilter {

    private val names: Array<String> = decodeNames()

    /**
     * Only the name is checked, and `dir` is ignored. The suffix is the second table entry.
     */
    override fun accept(dir: File?, name: String): Boolean {
        return name.endsWith(names[1])
    }

    // Builds the string table from an encoded block of length-prefixed segments
    private fun decodeNames(): Array<String> {
        // Holds two entries. The first segment is 4 chars long, and later lengths come from the
        // prefix chars.
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val block = ""
        var length = 4
        var offset = 0
        while (true) {
            decoded[count++] = decode(28, prepare(block.substring(offset, offset + length)))
            offset += length
            if (offset >= block.length) break
            length = block[offset].code
            offset++
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-char segment is XORed with 0x70 before decoding.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x70).toChar()
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // For example, index 7 gives 7 % 7 = 0, so mask 80, and with key 28 the char is XORed
            // with 28 xor 80 = 76.
            val mask = when (index % 7) {
                0 -> 80
                1 -> 15
                2 -> 115
                3 -> 37
                4 -> 65
                5 -> 113
                else -> 112
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
