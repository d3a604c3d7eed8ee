/*
 * Releases one semaphore permit and then runs an action. Failures from either step are logged with
 * the label and detail, except InterruptedException, which is swallowed silently. The message
 * fragments come from a table that the companion decodes once, using the same chunked XOR scheme
 * as the line logger but with its own masks.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.*
import java.util.concurrent.Semaphore
import org.tinylog.kotlin.Logger

internal class SemaphoreReleaseTask(
    private val semaphore: Semaphore,
    private val action: () -> Unit,
    private val label: String,
    private val detail: String
) : () -> Unit {
    override operator fun invoke() {
        try {
            // The permit is released before the action, so a waiting thread is unblocked even if
            // the action then throws.
            semaphore.release()
            action()
        } catch (t: Throwable) {
            // An interrupt ends the task without a warning; nothing is rethrown either way.
            if (t !is InterruptedException) {
                Logger.warn(t, "${loadData[0]}$label${loadData[1]}$detail${loadData[2]}${t.message}")
            }
        }
    }

    companion object {
        // Message fragments, decoded from the encoded table when the class is loaded
        private val loadData: Array<String> = mutableListOf<String>().also {
            decodeBlob("", 38, 101, it)
        }.toTypedArray()

        // Each chunk is preceded by a char holding its length; the first length is given
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var index = 0
            while (true) {
                out.add(decode(key, blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) break
                length = blob[index].code
                index++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A one-char chunk is XORed with 0x29 first, then with the positional mask below.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x29).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 52
                    1 -> 77
                    2 -> 89
                    3 -> 54
                    4 -> 21
                    5 -> 13
                    else -> 41
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
