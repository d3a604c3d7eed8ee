/*
 * Maps a File to File.getName, the last element of its path without any directory part, for use as
 * a transform function. A two-entry string table is built when the object initializes.
 * decodeStrings reads length-prefixed chunks from a packed text and decodes each one with
 * prepareChars and decodeChars under key 30.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameTransform : (File) -> String {
    private val strings: Array<String> = decodeStrings()
    override fun invoke(file: File) = file.name

    // each character is XOR-ed with the key and a position-dependent mask
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 66
                1 -> 106
                2 -> 47
                3 -> 21
                4 -> 24
                5 -> 107
                else -> 81
            }
            chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x51).toChar()
        }
        return chars
    }

    private fun decodeStrings(): Array<String> {
        val result = Array<String>(2) { "" }
        var count = 0
        val data = ""
        val end = data.length
        // The first chunk has a fixed length of 7; each later length is read from the character
        // just before its chunk.
        var size = 7
        var pos = -1
        while (true) {
            pos++
            result[count++] = decodeChars(30, prepareChars(data.substring(pos, pos + size)))
            pos += size
            if (pos >= end) {
                break
            }
            size = data[pos].toInt()
        }
        return result
    }
}
