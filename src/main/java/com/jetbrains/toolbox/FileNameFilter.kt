/*
 * Accepts a file when its name contains the first entry of a string table that is built once, when
 * the object initializes. The table is made by cutting a packed string into length-prefixed
 * pieces, then XORing each character with a fixed key and a position-picked value.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object FileNameFilter : FileFilter {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val method = { i: Int, chars: CharArray ->
            val size = chars.size
            var ii = 0
            while (ii < size) {
                val b = chars[ii]
                val f =
                    when (ii % 7) {
                        0 -> 55
                        1 -> 100
                        2 -> 75
                        3 -> 37
                        4 -> 2
                        5 -> 76
                        else -> 4
                    }
                chars[ii] = (b.code xor i xor f).toChar()
                ii++
            }
            String(chars).intern()
        }
        // a piece of a single character is masked once more before decoding
        val prepare = { piece: String ->
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            chars
        }
        val packed = ""
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        var length = 4
        var position = -1
        // every piece after the first is preceded by its length as a char
        while (true) {
            position++
            decoded[count++] = method(63, prepare(packed.substring(position, position + length)))
            position += length
            if (position >= packed.length) break
            // The next piece's length is the code of the char at position, and the increment at
            // the loop top skips that char; after a first piece at 0..3, the length sits at 4 and
            // the piece starts at 5.
            length = packed[position].code
        }
        decoded as Array<String>
    }

    override fun accept(f: File): Boolean {
        // This is a plain, case-sensitive substring match anywhere in the name, not a suffix or
        // pattern check.
        return f.name.contains(strings[0])
    }
}
