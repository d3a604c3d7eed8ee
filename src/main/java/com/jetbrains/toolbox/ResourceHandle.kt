/*
 * Ties an Observable to an id so that releasing or closing the handle, as a use block does, calls
 * release with that id on the Observable; the companion decodes one private string when the class
 * loads.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class ResourceHandle<T>(private val ref: Observable<T>, private val id: Int) : Closeable {
    fun release() {
        ref.release(id)
    }

    override fun close() = release()

    companion object {
        private val parameterName = decodeString(127, toXorKeyChars(""))

        private fun toXorKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        // Each char is XORed with key xor a mask chosen by its index mod 7; with key 127, index 8
        // takes mask 69, so that char is XORed with 58.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i]
                val mask = when (i % 7) {
                    0 -> 15
                    1 -> 69
                    2 -> 121
                    3 -> 63
                    4 -> 39
                    5 -> 45
                    else -> 25
                }
                chars[i] = (c.code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
