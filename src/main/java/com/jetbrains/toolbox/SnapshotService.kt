/*
 * Acts as a ProductSource. refresh filters catalog products, addons, and installed and available
 * contexts through ItemFilter, then has SnapshotBuilder build a snapshot. It stores that snapshot
 * in SnapshotHolder, then publishes the trigger to subscribers. getState only returns the last
 * stored snapshot and never rebuilds it.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class SnapshotService(
    private val snapshots: SnapshotHolder,
    private val repo: PluginStorage,
    private val catalog: AppConfig,
    private val builder: SnapshotBuilder,
    private val filter: ItemFilter,
    private val projects: ProjectManager,
    private val handlers: List<Handler>
):ProductSource {

    /**
     * Receives each refresh trigger after its snapshot is stored; subscribers reach it through
     * getPendingRequests.
     */
    private val pendingRequests = StateHolder<StateRequest>()

    override fun refresh(trigger: StateRequest): CheckRequest {
        Logger.debug(STRINGS[3] + trigger)

        val available = repo.getAvailable()
        // Installed and available contexts are filtered with filterRules, but the unfiltered
        // available list is also passed on for candidate ordering. The snapshot is set before the
        // trigger is published, so a subscriber that reacts by calling getState sees the new
        // snapshot.
        return builder.buildSnapshot(
            filter.filterItems(catalog.products),
            filter.filterPackages(catalog.addons),
            filter.filterRules(repo.getInstalled()),
            filter.filterRules(available),
            available,
            projects.projects,
            handlers
        ).also { snapshots.setSnapshot(it) }.also { pendingRequests.publish(trigger) }
    }

    override fun getState(): CheckRequest {
        return snapshots.current()
    }

    fun getPendingRequests(): Observable<StateRequest> {
        return pendingRequests.subscribable
    }

    companion object {
        // Log message fragments, kept encoded and decoded when the class loads.
        private val STRINGS: Array<String?> = arrayOfNulls<String>(9).also { table ->
            val next = decodeInto(table, 0, "", 6, 82)
            decodeInto(table, next, "", 11, 30)
        }

        /**
         * Splits data into segments: the first has length firstLength, and each later one is sized
         * by the char code before it. Returns the next free table index.
         */
        private fun decodeInto(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(key, mask(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
                offset++
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-char segments get an extra XOR with a fixed constant.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // XORs each char with key and a position-cycled salt of seven values, then interns the
            // result.
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 70
                    1 -> 102
                    2 -> 6
                    3 -> 80
                    4 -> 121
                    5 -> 83
                    else -> 48
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
