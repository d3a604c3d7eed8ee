/*
 * Refreshes the repository from its feeds. One collection yields feed and patch items. If both are
 * empty, it logs and fails. Otherwise it stores each list that differs and sets the shared changed
 * flag, which this class never clears. Log text comes from a companion table that is decoded once.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

internal class ApplicationListUpdater(
    private val appRepository: AppRepository,
    private val force: Boolean,
    private val changed: Ref.BooleanRef,

    ) {
    suspend operator fun invoke(scope: CoroutineScope) {
        Logger.trace(messages[3])

        val result = this.appRepository.feeds.collectResults(force)

        val apps = result.feedItems
        val patches = result.patchItems

        // Failing needs both lists to be empty, so a result with only patches still updates the
        // repository.
        if (apps.isEmpty() && patches.isEmpty()) {
            Logger.info(messages[7])
            fail(messages[2])
        } else {
            Logger.info(
                messages[4] + apps.size + messages[0] + patches.size + messages[5]
            )

            // The lists are compared by equality, so an equal new list leaves both the stored list
            // and the flag untouched.
            if (apps != this.appRepository.apps) {
                this.appRepository.apps = apps
                this.changed.element = true
            }

            if (patches != this.appRepository.plugins) {
                this.appRepository.plugins = patches
                this.changed.element = true
            }
        }
    }


    companion object {

        private val messages = init()

        // Строки упакованы в две части, каждая со своим ключом.
        @Suppress("UNCHECKED_CAST")
        private fun init(): Array<String> {
            val result = arrayOfNulls<String>(8)
            // The second call starts at the index the first one returns, so the two parts fill
            // consecutive slots of the eight-entry array.
            val index = unpack("", 8, 32, result, 0)
            unpack("", '/'.code, 18, result, index)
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
                // Stops once the read position reaches the end of the data, and returns the next
                // free index.
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
                position++
            }
        }

        private fun decode(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            for (i in chars.indices) {
                val mask: Int
                // Masks cycle every seven characters. For example, key 32 at index 8 uses mask 60,
                // flipping the bits 32 xor 60 = 28.
                when (i % 7) {
                    0 -> mask = 90
                    1 -> mask = 60
                    2 -> mask = 59
                    3 -> mask = 70
                    4 -> mask = 90
                    5 -> mask = 36
                    else -> mask = 13
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
