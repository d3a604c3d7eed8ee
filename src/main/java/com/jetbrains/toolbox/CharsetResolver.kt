/*
 * Picks the charset that matches the Windows ANSI code page, and returns the JVM default charset
 * on other platforms. When the object initializes, it decodes a seven-entry string table from two
 * length-prefixed runs. invoke joins five of those entries, each used as a prefix, with the code
 * page number and passes each to Charset.forName in a fixed order. The first name that resolves is
 * logged and returned.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

internal object CharsetResolver : () -> Charset {

    // Decodes two packed, length-prefixed string tables, each with its own key.
    @Suppress("UNCHECKED_CAST")
    private val names: Array<String> = run {
        // The second run continues at the current count, so its entries follow the first run's in
        // the same array.
        val result = arrayOfNulls<String>(7)
        var count = 0
        var packed = ""
        var chunkLength = 5
        var index = -1
        // The first chunk's length is the initial chunkLength. After each chunk, index sits on a
        // char whose code gives the next chunk's length.
        while (true) {
            index++
            result[count++] = decrypt(10, decodeChars(packed.substring(index, index + chunkLength)))
            index += chunkLength
            // The loop stops once index reaches or passes the end of the packed text.
            if (index >= packed.length) {
                break
            }
            chunkLength = packed[index].code
        }
        packed = ""
        chunkLength = 3
        index = -1
        while (true) {
            index++
            result[count++] = decrypt(121, decodeChars(packed.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= packed.length) {
                break
            }
            chunkLength = packed[index].code
        }
        result as Array<String>
    }

    override operator fun invoke(): Charset {
        if (PlatformInfo2.isWindows) {
            val acp = Win32Nls.INSTANCE.GetACP()
            // 65001 is the Windows UTF-8 code page, so UTF-8 is returned without probing any
            // names.
            if (acp == 65001) {
                return Charsets.UTF_8
            } else {
                // With code page 1252, for example, each attempt asks forName for a prefix
                // followed by "1252", starting with names[1].
                val candidates = arrayOf(names[1], names[4], names[3], names[5], names[0])
                for (prefix in candidates) {
                    try {
                        val charset = Charset.forName(prefix + acp.toUInt())
                        Logger.debug(names[6] + charset + names[2] + acp.toUInt())
                        return charset
                    } catch (thrown: Throwable) {
                        // ignore
                    }
                }
            }
        }

        // This is reached on non-Windows platforms, or when no candidate name resolved.
        return Charset.defaultCharset()
    }

    /**
     * Only a one-character input has its first char XORed with 90. Longer inputs pass through
     * unchanged.
     */
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            val c = chars[0].toInt()
            chars[0] = (c xor 90).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with i combined with a position-modulo-7 value. The output is interned.
     */
    private fun decrypt(i: Int, chars: CharArray): String {
        for (j in chars.indices) {
            val i2 = i
            val randMod7 = when (j % 7) {
                0 -> 11
                1 -> 69
                2 -> 28
                3 -> 18
                4 -> 100
                5 -> 1
                else -> 90
            }
            val c = chars[j].toInt() xor (i2 xor randMod7)
            chars[j] = c.toChar()
        }
        val s2 = String(chars)
        return s2.intern()
    }
}
