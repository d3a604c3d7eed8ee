package com.jetbrains.toolbox

import java.io.File

open class FileLocator protected constructor() {
    fun resolveFile(environment: Context): File {
        return File(environment.provider().directory, strings[1])
    }

    private companion object {
        // Strings are kept encoded and decoded once on class load
        val strings: Array<String> = decodeSegments("", 4, 26)

        fun decodeSegments(encoded: String, firstLength: Int, key: Int): Array<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var position = 0
            while (true) {
                result.add(decode(key, unmask(encoded.substring(position, position + length))))
                position += length
                if (position >= encoded.length) break
                length = encoded[position].code
                position++
            }
            return result.toTypedArray()
        }

        fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 91
                    1 -> 16
                    2 -> 94
                    3 -> 3
                    4 -> 60
                    5 -> 29
                    else -> 107
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
