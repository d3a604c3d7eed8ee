/*
 * Publishes a caller-supplied message to the dispatcher's notification subject, together with
 * entries 2 and 1 of a decoded string table as the first two arguments. The three-entry table is
 * built once, at class initialisation, from a length-prefixed string decoded with seed 91. invoke
 * only forwards to onSendMessage, and the class implements Function1 of String directly.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.settings.InteropBridge

internal class SendMessageAction(private val dispatcher: CommandDispatcher) :
    Function1<String, Unit> {
    override fun invoke(message: String) {
        this.onSendMessage(message)
    }

    /**
     * The message passes through unchanged as the third argument; an empty string gives the same
     * call that SendEmptyMessageAction makes with its own table.
     */
    fun onSendMessage(message: String) {
        this.dispatcher.getNotificationSubject().publish(InteropBridge.buildTextMessage(strings[2], strings[1], message))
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
            // The first entry is two characters long; the character after it holds the next
            // length.
            var chunk = 2
            var pos = -1
            // Because pos starts at -1 and is incremented first, each pass skips the length
            // character read on the previous pass.
            while (true) {
                pos++
                decoded[count++] = decode(91, decodeChars(data.substring(pos, pos + chunk)))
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
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        /**
         * The mask is 91 xor the key for index mod 7; for example, index 8 reuses the key for
         * index 1.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 36
                    1 -> 16
                    2 -> 127
                    3 -> 45
                    4 -> 66
                    5 -> 73
                    else -> 119
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
