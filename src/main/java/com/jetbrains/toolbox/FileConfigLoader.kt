/*
 * Looks up a build version in a text file. It scans the lines after a section header, splits each
 * into tokens, and returns a BuildVersion made from the token that follows a matching key, or
 * BuildVersion.default. The header, the key and the separator pattern come from a string table
 * that the companion object fills once at class load.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.ArrayList

internal class FileConfigLoader<T, R> : java.util.function.Function<String, BuildVersion> {
    /**
     * The file is read again on every apply call; nothing is cached between calls.
     */
    private val file: File

    constructor(file: File) {
        this.file = file
    }

    override fun apply(path: String): BuildVersion {
        // A missing file is not an error: apply goes straight to the default.
        if (file.exists()) {
            var inSection = false
            for (line in file.readLines()) {
                // entries are only read after the section header line
                if (line.startsWith(strings[2])) {
                    inSection = true
                    continue
                }
                if (inSection) {
                    if (line.startsWith("") && !line.startsWith(strings[1])) {
                        inSection = false
                    }
                    // A regex split gives an empty leading piece when the line starts with a
                    // separator, so only non-empty tokens are kept; a key and value line becomes a
                    // two-element list.
                    val split = Regex(strings[4]).split(line, 0)
                    val list = ArrayList<String>()
                    val iterator = split.iterator()
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        if (next.length > 0) {
                            list.add(next)
                        }
                    }
                    // The first matching line wins, and the rest of the file is never read.
                    if (list.size > 1 && list[0] == strings[0]) {
                        return BuildVersion(list[1])
                    }
                }
            }
        }
        return BuildVersion.default
    }

    companion object {
        private val strings: Array<String>

        // string table decoded in two segments at class load
        init {
            val table = Array(5) { "" }
            var index = 0
            var data = ""
            var length = "".length
            var chunk = 3
            var key = 2
            var secondPart = false
            var pos = -1
            // The character after each piece gives, by its code, the length of the next piece, and
            // pos steps over it. When the first segment runs out, the loop restarts once on the
            // second segment with length 2 and key 2.
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = "".length
                chunk = 2
                key = 2
                secondPart = true
                pos = -1
            }
            strings = table
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with the key combined with a mask that repeats every seven
            // positions.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 72
                    1 -> 15
                    2 -> 37
                    3 -> 58
                    4 -> 37
                    5 -> 118
                    else -> 23
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
