/*
 * Turns a LogEvent into a record through the dispatcher, stores that record under the first entry
 * of a decoded string table, and then requests a performance report. Extending Lambda with arity 1
 * and Function1 lets the class be passed as a one-argument callback; invoke only delegates to
 * onItemSelected. The two-entry table is built once, in the companion initialiser, from a
 * length-prefixed string whose entries are XOR-decoded with seed 18.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ItemSelectionHandler(private val dispatcher: CommandDispatcher) :
    Lambda<Unit>(1), Function1<LogEvent, Unit> {
    override fun invoke(event: LogEvent) {
        this.onItemSelected(event)
    }

    /**
     * The record is stored before the report, and the report gets the same true flag that
     * CancelAndCloseAction passes as finalSample.
     */
    fun onItemSelected(event: LogEvent) {
        this.dispatcher.storeSetting(strings[0], this.dispatcher.toRecord(event))
        this.dispatcher.usageTracker.reportPerformance(true)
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
            // The first entry is 13 characters long; the character just after it gives the length
            // of the second entry.
            var chunk = 13
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decode(18, decodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            strings = decoded as Array<String>
        }

        /**
         * A one-character entry gets an extra XOR with a fixed mask before the shared decode step.
         */
        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        /**
         * The mask at each position is seed xor the key for index mod 7, so the key pattern
         * repeats every seventh character.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 67
                    1 -> 111
                    2 -> 40
                    3 -> 41
                    4 -> 33
                    5 -> 107
                    else -> 97
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
