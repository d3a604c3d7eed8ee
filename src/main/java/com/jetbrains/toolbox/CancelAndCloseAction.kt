/*
 * Publishes a text message to the dispatcher's notification subject and then asks the usage
 * tracker for a final performance report. The message's first two arguments are entries 1 and 2 of
 * a string table. The companion object fills that table once, when the class initialises, by
 * slicing one length-prefixed string into entries and XOR-decoding each entry. invoke only
 * forwards to onConfirm, so the class can be passed wherever a (Unit) -> Unit callback is
 * expected.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.settings.InteropBridge

internal class CancelAndCloseAction(private val dispatcher: CommandDispatcher) :
    (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        this.onConfirm(unit)
    }

    /**
     * The notification is published first and the report is requested second; the third message
     * argument is always an empty string.
     */
    fun onConfirm(unit: Unit) {
        dispatcher.getNotificationSubject().publish(InteropBridge.buildTextMessage(strings[1], strings[2], ""))
        dispatcher.usageTracker.reportPerformance(finalSample = true)
    }

    companion object {
        private val strings: Array<String>

        // Builds the string table from its encoded form.
        init {
            // Each pass of the loop fills the next slot, so the encoded data must hold exactly
            // three entries.
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            // This is the length of the first entry; the length of each later entry is the code of
            // the character that follows the previous entry.
            var chunk = 2
            // pos starts at -1 because each pass increments it first. For example, the first entry
            // is substring(0, 2), the length of the next entry is read at index 2, and the next
            // pass begins at index 3, past that length character.
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decode(77, decodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            strings = decoded as Array<String>
        }

        /**
         * Only one-character entries get this extra XOR with a fixed mask; longer entries reach
         * decode unchanged.
         */
        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with seed xor a key chosen by index mod 7, so the keys repeat
         * every seven characters; index 9 uses the same key as index 2. Interning returns the
         * pooled instance, so equal results share one object.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 115
                    1 -> 77
                    2 -> 59
                    3 -> 85
                    4 -> 89
                    5 -> 125
                    else -> 102
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
