/*
 * On each Point, publishes a text message from InteropBridge.buildTextMessage to the dispatcher's
 * notification subject. Two fixed entries from the companion string table go in as the first
 * arguments, and the coordinates go in as the third. The table is filled once, when the companion
 * initializes, by splitting a source string into length-prefixed slices and passing each through
 * prepare and decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.settings.InteropBridge

internal class ReportEventAction(private val dispatcher: CommandDispatcher) : (Point) -> Unit {
    override fun invoke(point: Point) {
        applyTo(point)
    }

    /**
     * The third argument is x and y joined by one space; for example, Point(3, 7) gives "3 7".
     * Starting from a String makes + concatenate rather than add.
     */
    fun applyTo(point: Point) {
        dispatcher.getNotificationSubject().publish(
            InteropBridge.buildTextMessage(
                strings[1],
                strings[2],
                "" + point.x + ' ' + point.y
            )
        )
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table.
        init {
            @Suppress("UNCHECKED_CAST")
            val decoded = arrayOfNulls<String>(3) as Array<String>
            var index = 0
            val source = ""
            val length = source.length
            var chunk = 2
            var pos = -1
            // Skips one char, takes chunk chars starting with a length of 2, then reads the char
            // after the slice as the next length; the loop stops at the end of source.
            while (true) {
                pos++
                decoded[index++] = decode(5, prepare(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = source[pos].code
            }
            strings = decoded
        }

        /**
         * Only one-char slices are XORed with 0x4a first.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        /**
         * XORs each char with 5 xor a key picked by position mod 7, then interns the string.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val key = when (pos % 7) {
                    0 -> 85
                    1 -> 52
                    2 -> 86
                    3 -> 106
                    4 -> 24
                    5 -> 59
                    else -> 74
                }
                chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
