/*
 * Publishes a text message with an empty third argument to the dispatcher's notification subject
 * whenever its Unit callback fires. The first and second arguments are entries 2 and 1 of a
 * three-entry table decoded at class initialisation with seed 119. The class implements Function1
 * directly, without the Lambda base that several other handlers extend. It does nothing besides
 * publish.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.settings.InteropBridge

internal class SendEmptyMessageAction(private val dispatcher: CommandDispatcher) :
    Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        this.onSendEmptyMessage(unit)
    }

    /**
     * This differs from SendMessageAction only in passing an empty string where that class passes
     * the caller's message.
     */
    fun onSendEmptyMessage(unit: Unit) {
        this.dispatcher.getNotificationSubject().publish(InteropBridge.buildTextMessage(strings[2], strings[1], ""))
    }

    companion object {
        private val strings: Array<String>

        // Builds the string table from its encoded form.
        init {
            // There are three slots, so the encoded string must hold exactly three entries.
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            // The first entry is two characters long; later lengths are read from the character
            // that follows each entry.
            var chunk = 2
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decode(119, decodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            strings = decoded as Array<String>
        }

        /**
         * A one-character entry gets an extra XOR with a fixed mask.
         */
        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with 119 xor the key for its index mod 7, so the keys repeat
         * every seven characters.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 32
                    1 -> 19
                    2 -> 110
                    3 -> 24
                    4 -> 63
                    5 -> 70
                    else -> 99
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
