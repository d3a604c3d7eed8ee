/*
 * Accepts only regular files whose extension equals the second entry of a string table decoded
 * once when the object initialises. decodeTable cuts a length-prefixed blob into chunks, and
 * decodeChunk restores each one with an XOR key built from a seed and a seven-value mask cycle.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object ChecksumFileFilter : FileFilter {
    private val strings: Array<String> = decodeTable("", 2, 76).toTypedArray()
    override fun accept(path: File): Boolean =
        path.isFile && path.extension == strings[1]
}

// Decodes one entry of the object's encoded string table.
private fun decodeChunk(chunk: String, seed: Int): String {
    val masks = intArrayOf(48, 82, 33, 44, 123, 50, 107)
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6b).toChar()
    }
    for (index in chars.indices) {
        // The key for index i is seed xor masks[i % 7]; with seed 76, indexes 0 and 7 use 76 xor
        // 48 = 124.
        chars[index] = (chars[index].code xor (seed xor masks[index % 7])).toChar()
    }
    return String(chars).intern()
}

// Splits a length-prefixed blob into entries and decodes each of them.
private fun decodeTable(blob: String, firstLength: Int, seed: Int): List<String> {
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
