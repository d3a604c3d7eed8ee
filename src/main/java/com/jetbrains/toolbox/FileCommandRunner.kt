package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File

class FileCommandRunner private constructor() {
    fun tryExecute(file: File): Boolean {
        return try {
            ProcessRunner.execute(File(strings[0]), listOf(strings[2], file.absolutePath))
            true
        } catch (e: Throwable) {
            false
        }
    }

    companion object {
        @JvmStatic
        private val strings: Array<String> = decodeTable("", 7, 63).toTypedArray()

        /** The one runner. The class is the companion of [StorageImpl], which also reads its [strings]. */
        val instance = FileCommandRunner()

        internal val table: Array<String> get() = strings
    }
}

// Decodes one entry of the class's encoded string table.
private fun decodeChunk(chunk: String, seed: Int): String {
    val masks = intArrayOf(37, 26, 16, 60, 71, 61, 51)
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x33).toChar()
    }
    for (index in chars.indices) {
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
