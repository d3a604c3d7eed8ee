/*
 * Picks the platform-specific data directory. On load, the strings table is filled by reading
 * packed text in length-prefixed chunks and passing each one through toChars and decode. directory
 * then joins entries from that table onto a root path from AppPaths. Object properties initialize
 * in declaration order, so the table is filled before directory is computed.
 */
package com.jetbrains.toolbox

import java.io.File

/** Default data storage location for each platform:
 * on Mac a nested directory under the root directory, elsewhere a directory under the install directory.
 */
object DataLocation {
    // Strings are kept enciphered in two parts and decoded once on load.
    private val strings = Array(5) { "" }.also { table ->
        var index = 0
        var data = ""
        var length = data.length
        // The first chunk length is set here; each later length is read from the character right
        // after the previous chunk.
        var chunk = '\u0004'.code
        var pos = -1
        var key = 20
        var secondPart = false
        while (true) {
            pos++
            table[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            // When the first part ends, the loop switches once to the second part with its own
            // first length and key, and the next end stops it.
            if (secondPart) break
            data = ""
            length = data.length
            chunk = '\u0007'.code
            pos = -1
            key = 8
            secondPart = true
        }
    }

    val directory: File = when {
        PlatformInfo2.isMac -> {
            AppPaths.rootDir.resolveChild(strings[2])
                .resolveChild(strings[0])
                .resolveChild(strings[4])
                .resolveChild(strings[3])
        }
        else -> AppPaths.installDir.resolveChild(strings[1])
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x68).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven positions and is xored with the part key, so key 20 at
            // position 0 gives 20 xor 54 = 34.
            val mask = when (i % 7) {
                0 -> 54
                1 -> 106
                2 -> 60
                3 -> 53
                4 -> 122
                5 -> 25
                else -> 104
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
