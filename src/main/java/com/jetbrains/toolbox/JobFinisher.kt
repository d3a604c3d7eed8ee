/*
 * Adapts a ProgressController to a callback that takes Unit: each call starts the wrapped
 * controller and ignores the event value. ItemProcessor subscribes one of these, for each item
 * task, to a shared task's start events.
 */
package com.jetbrains.toolbox

internal class JobFinisher(val controller: ProgressController) : (Unit) -> Unit {

    private companion object {
        private val text: String = decode(37, mask(""))

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character input is changed here; longer inputs pass to decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 85
                    1 -> 9
                    2 -> 39
                    3 -> 73
                    4 -> 115
                    5 -> 35
                    else -> 15
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    public override fun invoke(p1: Unit) {
        startTask(p1)
    }

    public fun startTask(event: Unit) {
        controller.start()
    }
}
