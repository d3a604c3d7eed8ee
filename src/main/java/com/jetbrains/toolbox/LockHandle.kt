/*
 * Releases the updating flag that UpdateManager acquired when it created this handle. If the flag
 * was already clear, release logs a warning through tinylog instead. The warning text is built
 * once, when the companion loads, by passing the stored text through prepare and then decode.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LockHandle internal constructor(private val owner: UpdateManager) : LockReleaser {
    override fun release() {
        // compareAndExchange returns the value it saw; false means the flag was already clear and
        // nothing changed.
        if (!owner.updating.compareAndExchange(true, false)) {
            Logger.warn(releaseMessage)
        }
    }

    companion object {
        private val releaseMessage = decode(
            87,
            prepare(""),
        )

        private fun prepare(
            value: String,
        ): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        // Reverses the XOR encoding of the stored message.
        private fun decode(
            key: Int,
            chars: CharArray,
        ): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 85
                    1 -> 94
                    2 -> 80
                    3 -> 57
                    4 -> 57
                    5 -> 102
                    else -> 68
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
