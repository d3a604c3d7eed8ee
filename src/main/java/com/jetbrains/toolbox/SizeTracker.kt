/*
 * Keeps a running total of the sizes recorded for install paths of item candidates other than each
 * item's selected one, and notifies subscribers when that total changes. updateSizes does all its
 * work under a lock. It sums cached per-path sizes and fills the cache the first time it sees a
 * path. It then drops cache entries whose paths no longer exist and emits on the publisher only
 * when the new sum differs. sizeChanges exposes the publisher for subscribing, and formattedSize
 * renders the last stored total.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class SizeTracker {
    private val listeners: Publisher<Unit> = Publisher()
    private val sizesByPath: MutableMap<String, Long> = LinkedHashMap()
    private var totalSize: Long = 0
    private val lock: ReentrantLock = ReentrantLock()

    val formattedSize: String
        get() = totalSize.formatBytes(1)

    fun updateSizes(items: List<ItemEntry>) {
        lock.withLock {
            Logger.debug(strings[3])
            var total = 0L
            for (item in items) {
                // Locked items add nothing. For the others, any candidate that shares the selected
                // ref's install path is skipped, so the path in use is not counted.
                if (!item.isLocked) {
                    val excludedPath = item.selectedRef.installPath
                    for (candidate in item.candidates) {
                        val currentPath = candidate.installPath
                        if (excludedPath != currentPath) {
                            // Sizes are cached by path: a path seen in an earlier call keeps the
                            // value it got then from PathSize(currentPath), instead of getting a
                            // new one.
                            total += sizesByPath.computeIfAbsent(currentPath, PathSize(currentPath))
                        }
                    }
                }
            }

            // Pruning runs after the sum is taken, so a path that has vanished can still count
            // toward this call's total but is gone from the cache for the next call.
            removeMissingFiles()
            Logger.debug(strings[2] + total.formatBytes(1))
            // Listeners fire only on a real change, so two calls that both sum to 4096 emit at
            // most once.
            if (totalSize != total) {
                totalSize = total
                Signals.emit(listeners)
            }
        }
    }

    fun sizeChanges(): Observable<Unit> = listeners.subscribable

    private fun removeMissingFiles() {
        val iterator = sizesByPath.keys.iterator()
        while (iterator.hasNext()) {
            val path = iterator.next()
            if (!File(path).exists()) {
                iterator.remove()
            }
        }
    }

    companion object {
        // Scrambled string table, unpacked once when the class is loaded
        private val strings: Array<String>

        init {
            val table = arrayOfNulls<String>(4)
            val index = unpack(table, 0, "", '2', 68)
            unpack(table, index, "", '\u001e', 91)
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun unpack(table: Array<String?>, start: Int, packed: String, firstLength: Char, key: Int): Int {
            var index = start
            var length = firstLength.code
            var pos = 0
            while (true) {
                table[index++] = decode(key, toChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
                pos++
            }
            return index
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x42).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 120
                    2 -> 35
                    3 -> 55
                    4 -> 50
                    5 -> 127
                    else -> 66
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
