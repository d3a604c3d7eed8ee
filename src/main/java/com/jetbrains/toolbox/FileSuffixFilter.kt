package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * Accepts regular files whose name ends with a fixed suffix.
 */
object FileSuffixFilter : FileFilter {
    /**
     * Checks if a file is a regular file whose name has the expected suffix.
     */
    override fun accept(f: File): Boolean {
        if (f.isFile) {
            val name = f.name
            if (name.endsWith(strings[1])) {
                return true
            }
        }
        return false
    }

    private val strings: Array<String>

    // Decodes the string table: chunks whose lengths are stored inline, each XOR-ed with a key
    init {
        val tmpArray = Array<String>(2) {""}
        var count = 0
        val compString = ""
        val length = compString.length
        var chunkLength = 6
        var pos = -1

        while (true) {
            pos++
            val decoded = decodeString(80, toKeyChars(compString.substring(pos, pos + chunkLength)))
            tmpArray[count++] = decoded
            pos += chunkLength
            if (pos >= length) {
                break
            }
            chunkLength = compString[pos].code
        }

        strings = tmpArray
    }

    private fun toKeyChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x77).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val ch = chars[i]
            val slot = i % 7
            val magickey = when (slot) {
                0 ->         41
                1 ->        119
                2 ->         86
                3 ->         74
                4 ->         31
                5 ->         24
                else ->    119
            }
            chars[i] = (ch.code xor (key xor magickey)).toChar()
        }
        return String(chars).intern()
    }
}
