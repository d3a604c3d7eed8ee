/*
 * Each time its Unit callback fires, stores the object returned by buildObject under the first
 * entry of a decoded string table, through the dispatcher's storeSetting. The two-entry table is
 * decoded once, at class initialisation, from one length-prefixed string with seed 111. This
 * action sends no notification and no usage report.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ResetDefaultsAction(private val dispatcher: CommandDispatcher) :
    Lambda<Unit>(1), Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        this.onResetDefaults(unit)
    }

    /**
     * buildObject is called on every invocation, so each store receives a newly built value rather
     * than a shared one.
     */
    fun onResetDefaults(unit: Unit) {
        this.dispatcher.storeSetting(
            strings[0], buildObject()
        )
    }

    companion object {
        private val strings: Array<String>

        // Builds the string table from its encoded form.
        init {
            // There are two slots, so the encoded string must hold exactly two entries.
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            // The first entry is 13 characters long; the code of the character after it is the
            // length of the next entry.
            var chunk = 13
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decode(111, decodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            strings = decoded as Array<String>
        }

        /**
         * Only one-character entries get this extra fixed-mask XOR.
         */
        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        /**
         * The mask for index i is 111 xor the key for i mod 7, so index 7 is decoded with the same
         * mask as index 0.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 88
                    1 -> 91
                    2 -> 5
                    3 -> 86
                    4 -> 25
                    5 -> 76
                    else -> 17
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
