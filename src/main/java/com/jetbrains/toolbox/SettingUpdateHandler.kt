/*
 * Stores the map form of each CertificateInfo, through the dispatcher's storeSetting, under the
 * second entry of a two-entry string table. The table is decoded once, when the class initialises,
 * from one length-prefixed string with seed 60. invoke only delegates to onSettingChanged.
 */
package com.jetbrains.toolbox

internal class SettingUpdateHandler(private val dispatcher: CommandDispatcher) :
    Function1<CertificateInfo, Unit> {
    override fun invoke(info: CertificateInfo) {
        this.onSettingChanged(info)
    }

    /**
     * toMap is called on every invocation, so the stored map reflects the info passed to that
     * call.
     */
    fun onSettingChanged(info: CertificateInfo) {
        this.dispatcher.storeSetting(strings[1], info.toMap())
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
            // The first entry is two characters long; the next entry's length is the code of the
            // character after it.
            var chunk = 2
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decode(60, decodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            strings = decoded as Array<String>
        }

        /**
         * A one-character entry gets an extra XOR with a fixed mask first.
         */
        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with 60 xor a key that cycles every seven indexes.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 124
                    1 -> 37
                    2 -> 105
                    3 -> 4
                    4 -> 104
                    5 -> 5
                    else -> 26
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
