/*
 * Accepts names that start with the first entry of a string table decoded once at initialisation,
 * as long as the directory passed in exists as a file or a directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object FilePrefixFilter : FilenameFilter {
    private val strings: Array<String> = decodeTable("", 4, 72).toTypedArray()
    override fun accept(dir: File, name: String): Boolean = name.startsWith(strings[0]) && (dir.isFile || dir.isDirectory)
}

// Decodes one entry of the object's encoded string table.
private fun decodeChunk(chunk: String, seed: Int): String {
    val masks = intArrayOf(25, 41, 99, 115, 74, 81, 73)
    val chars = chunk.toCharArray()
    // A one-character chunk gets two XORs; with seed 72, its combined key is 0x49 xor 81 = 24.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x49).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor masks[index % 7])).toChar()
    }
    return String(chars).intern()
}

// Splits a length-prefixed blob into entries and decodes each of them.
private fun decodeTable(blob: String, firstLength: Int, seed: Int): List<String> {
    // Chunk one starts at 0, and each later chunk follows a character holding its length, so
    // firstLength 4 reads chars 0 to 3 and char 4 gives the next length.
    val entries = mutableListOf<String>()
    var length = firstLength
    var start = -1
    while (true) {
        start++
        entries += decodeChunk(blob.substring(start, start + length), seed)
        start += length
        if (start >= blob.length) return entries
        length = blob[start].code
    }
}
