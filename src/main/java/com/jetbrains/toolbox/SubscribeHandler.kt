package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Logs a message and then hands every entry of the owner's store back to the owner.
 *
 * @property owner The [ItemWatcher] instance that owns this subscribe handler.
 */
internal class SubscribeHandler(private val owner: ItemWatcher) : () -> Unit {
    override fun invoke() {
        run()
    }

    fun run() {
        Logger.debug(logMessage)
        val iter = owner.store.current().entries.iterator()
        while (iter.hasNext()) {
            owner.processItem(iter.next())
        }
    }

    companion object {
        private val logMessage = decode(23, toKeyChars(""))

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        // Reverses the position-dependent XOR applied to the stored string constant.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 55
                    1 -> 115
                    2 -> 77
                    3 -> 124
                    4 -> 86
                    5 -> 50
                    else -> 70
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
