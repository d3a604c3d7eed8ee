/*
 * Info and error text both go to one helper that builds a native object through Foundation interop
 * calls and hands it off. Every class and method name the helper passes comes from a string table
 * decoded once in the companion's init.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation

/**
 * Shows notifications natively through Foundation calls.
 */
class NativeNotifier : Notifier {
    override fun showInfo(text: String) {
        postNotification(text)
    }

    override fun showError(text: String) {
        postNotification(text)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun sendValue(value: Long) {
    }

    override fun reportProgress(event: LogEvent) {
    }

    /**
     * Creates an instance of a class looked up by table name and sets two NSString values on it:
     * fixed table text and the message. It then fetches a second object from another table-named
     * class, passes the instance to it, and makes one last call on the instance.
     */
    private fun postNotification(message: String) {
        val notification = Foundation.invoke(Foundation.getClass(strings[10]), strings[4])
        Foundation.invoke(notification, strings[8], Foundation.nsString(strings[1]))
        Foundation.invoke(notification, strings[3], Foundation.nsString(message.replace("", strings[5])))
        val center = Foundation.invoke(Foundation.getClass(strings[0]), strings[6])
        Foundation.invoke(center, strings[9], notification)
        Foundation.invoke(notification, strings[11])
    }

    companion object {
        private val strings: Array<String>

        /**
         * Fills the 13 slots in order. Each segment gives its first entry's length with its seed,
         * and every later entry is prefixed by one char whose code is its length, so a prefix of
         * code 5 marks the next five chars as one entry.
         */
        init {
            @Suppress("UNCHECKED_CAST")
            val table = arrayOfNulls<String>(13) as Array<String>
            var count = 0
            // Two packed segments of length-prefixed entries, each decrypted with its own seed
            for ((packed, firstLength, seed) in listOf(Triple("", 24, 22), Triple("", 7, 19))) {
                var length = firstLength
                var start = 0
                while (true) {
                    table[count++] = packed.substring(start, start + length).toXorChars().decrypt(seed)
                    start += length
                    if (start >= packed.length) break
                    length = packed[start].toInt()
                    start++
                }
            }
            strings = table
        }

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            // Single-character entries get an extra XOR with 0x49 before decrypt runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x49).toChar()
            }
            return chars
        }

        private fun CharArray.decrypt(seed: Int): String {
            for (index in indices) {
                val mask = when (index % 7) {
                    0 -> 100
                    1 -> 17
                    2 -> 34
                    3 -> 17
                    4 -> 103
                    5 -> 10
                    else -> 73
                }
                // Each char is XORed with seed xor a mask that cycles every 7 indices; with seed
                // 22 at index 8, 8 % 7 = 1 picks mask 17, and 22 xor 17 = 7.
                this[index] = (this[index].toInt() xor (seed xor mask)).toChar()
            }
            return String(this).intern()
        }
    }
}
