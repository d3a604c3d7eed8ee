/*
 * Rescans a store's projects while holding the store's lock. It publishes the change event only
 * when the new scan result differs from the current model. Debug logs report how long the lock
 * took to acquire and how long the scan ran, using message fragments decoded from two packed
 * tables in the companion. The lock is held across the scan, compare, swap and publish, so
 * refreshes that use the same lock run one at a time.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.tinylog.kotlin.Logger

internal class RefreshTask(private val owner: LocalEntriesStore, private val event: ChangeEvent) : () -> Unit {
    override operator fun invoke() = refresh()

    fun refresh() {
        // This is taken before lock() so the first log measures the time spent waiting for the
        // lock.
        val refreshStart = Instant.now()
        owner.lock.lock()
        // The try begins after lock() returns, so the finally block unlocks only a lock that was
        // actually acquired.
        try {
            val gotLockInstant = Instant.now()
            Logger.debug(messages[0] + ChronoUnit.MILLIS.between(refreshStart, gotLockInstant) + messages[1])
            val newModel = owner.scanProjects()
            // The scan time is measured from lock acquisition to now. The event is appended to the
            // log message.
            Logger.debug(messages[4] + ChronoUnit.MILLIS.between(gotLockInstant, Instant.now()) + messages[2] + event)
            // The comparison uses equals. When the models are equal, the old reference stays in
            // place and no event is published, so listeners see nothing for a rescan that changed
            // nothing.
            if (owner.getItemsReference().get() != newModel) {
                owner.getItemsReference().set(newModel)
                // The event is published after the set, so a listener reacting to it reads the new
                // model.
                owner.getChangeQueue().publish(event)
            } else {
                Logger.debug(messages[3])
            }
        } finally {
            // The lock is released even if scanning or publishing throws.
            owner.lock.unlock()
        }
    }

    companion object {

        // Decodes two packed, length-prefixed string tables, each with its own key.
        @Suppress("UNCHECKED_CAST")
        private val messages: Array<String> = run {
            // There are five slots. The first run fills the first slots and the second run
            // continues at count.
            val result = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var chunkLength = 15
            var index = -1
            // The first chunk is 15 chars long. After each chunk, the char at index gives the next
            // chunk's length by its code.
            while (true) {
                index++
                result[count++] = decrypt(71, decodeChars(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packed.length) {
                    break
                }
                chunkLength = packed[index].code
            }
            packed = ""
            chunkLength = 36
            index = -1
            while (true) {
                index++
                result[count++] = decrypt(93, decodeChars(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packed.length) {
                    break
                }
                chunkLength = packed[index].code
            }
            result as Array<String>
        }

        /**
         * Only a one-character input has its first char XORed with 89.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                val c = chars[0].toInt()
                chars[0] = (c xor 89).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with i combined with a position-modulo-7 value. The output is
         * interned.
         */
        private fun decrypt(i: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val i2 = i
                val randMod7 = when (j % 7) {
                    0 -> 67
                    1 -> 40
                    2 -> 26
                    3 -> 64
                    4 -> 113
                    5 -> 113
                    else -> 89
                }
                val c = chars[j].toInt() xor (i2 xor randMod7)
                chars[j] = c.toChar()
            }
            val s2 = String(chars)
            return s2.intern()
        }
    }
}
