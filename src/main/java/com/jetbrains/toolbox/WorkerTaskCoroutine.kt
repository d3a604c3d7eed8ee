/*
 * Runs a stored no-argument action as a suspending step and keeps any failure from propagating.
 * Every Throwable the action throws is caught and logged at info level, with a message taken from
 * a decoded companion table.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

internal class WorkerTaskCoroutine(private val action: Function0<*>) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // The action's return value is ignored; only whether it throws matters.
        try {
            this.action()
        } catch (ex: Throwable) {
            Logger.info(ex, messages[1])
        }

    }


    companion object {

        private val messages = init()

        @Suppress("UNCHECKED_CAST")
        private fun init(): Array<String> {
            val result = arrayOfNulls<String>(3)
            // The first record's length is the code of '/', and the key 33 is combined with every
            // position's mask.
            unpack("", '/'.code, 33, result, 0)
            return result as Array<String>
        }

        // Каждая запись: длина в символе перед ней (кроме первой), затем данные.
        private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                out[index++] = decode(key, data.substring(position, position + length).toCharArray())
                position += length
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
                position++
            }
        }

        private fun decode(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            for (i in chars.indices) {
                val mask: Int
                when (i % 7) {
                    0 -> mask = 26
                    1 -> mask = 49
                    2 -> mask = 39
                    3 -> mask = 90
                    4 -> mask = 38
                    5 -> mask = 36
                    else -> mask = 126
                }
                // Each character is xored with key xor mask. With key 33 and mask 26 at index 0,
                // the bits flipped are 33 xor 26 = 59.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
