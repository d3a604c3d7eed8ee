/*
 * On first access the object decodes a fixed table of strings, then chooses a platform identifier
 * and a system description from whichever operating system PlatformInfo2 reports. On Linux the
 * description joins a table prefix with the lowercased name and the version of `instance`. On Mac
 * and Windows it joins two system properties with a space, and any other system gets a fixed table
 * string. Both values are assigned once in init and never change afterwards.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean

object PlatformInfo {
    val platformId: String
    val systemInfo: String

    val initialized = AtomicBoolean(false)

    init {
        val strings = decodeStrings()

        // Linux is checked first, then Mac, then Windows, and strings[10] is the fallback when
        // none of them matches.
        platformId = if (PlatformInfo2.isLinux) strings[5] else if (PlatformInfo2.isMac) strings[8] else if (PlatformInfo2.isWindows) strings[7] else strings[10]

        systemInfo = if (PlatformInfo2.isLinux) {
            val distribution = instance
            "${strings[4]}${distribution.name.lowercase()} ${distribution.version}".trim()
        } else if (PlatformInfo2.isMac || PlatformInfo2.isWindows)
            "${System.getProperty(strings[9])} ${System.getProperty(strings[2])}"
        else strings[0]
    }

    // Two passes over length-prefixed chunks, each pass with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // The array is cast to non-null at the end, so the two passes together must fill all 11
        // slots.
        val result = arrayOfNulls<String>(11)
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 7
        var key = 85
        var index = -1
        var firstPass = true
        // Each loop decodes `chunk` characters that start just after index, and the character
        // right after that chunk gives the next chunk's length. For example, index -1 becomes 0,
        // characters 0..6 are read, and index moves to 7; if 7 < length, chunk becomes the code of
        // character 7 and the next read starts at 8.
        while (true) {
            index++
            result[count++] = xorDecode(key, prepareChars(data.substring(index, index + chunk)))
            index += chunk
            if (index < length) {
                chunk = data[index].code
                continue
            }
            // The second pass ends the loop, while the first pass resets the data, the chunk size
            // and the index and switches the key to 70.
            if (!firstPass) {
                break
            }
            firstPass = false
            data = ""
            length = data.length
            chunk = 7
            index = -1
            key = 70
        }

        return result as Array<String>
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A single-character chunk is xored with 1 before xorDecode runs.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 1).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions, and each character is xored with key xor mask,
            // so the same character decodes differently at different positions.
            val mask = when (index % 7) {
                0 -> 112
                1 -> 14
                2 -> 100
                3 -> 57
                4 -> 95
                5 -> 43
                else -> 1
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
