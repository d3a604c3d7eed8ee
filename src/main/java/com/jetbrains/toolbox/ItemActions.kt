/*
 * Turns installation events into cache-entry updates. Installed maps to open, updated to
 * showDetails and uninstalled to remove. Each recording action looks up the settings entry for an
 * item's id and records the item with a tag from a decoded string table. That table is built once,
 * when the companion object is initialized.
 */
package com.jetbrains.toolbox

class ItemActions(private val repository: ValueStore, private val settings: PluginContext) : InstallationListener {

    fun open(item: Context) {
        val entry: CacheEntry = this.settings.entryFor(item.id)
        entry.record(item, strings[9])
    }

    fun remove(item: Context) {
        this.settings.remove(item.id)
    }

    fun showDetails(item: Context) {
        val entry: CacheEntry = this.settings.entryFor(item.id)
        entry.record(item, strings[7])
    }

    override fun onInstalled(installation: Context) = open(installation)

    override fun onUpdated(installation: Context) = showDetails(installation)

    override fun onUninstalled(installation: Context) = remove(installation)

    fun openWith(current: Context, target: Context, preferred: Boolean = true) {
        val entry: CacheEntry = settings.entryFor(target.id)
        // The if-expression yields the tag and let hands it to record for the target's entry, so
        // omitting preferred picks strings[2] rather than strings[5].
        if (preferred) {
            strings[2]
        } else {
            strings[5]
        }.let { entry.record(target, it) }
    }

    companion object {
        private val strings: kotlin.Array<String> = decodeStrings()

        // Decodes two length-prefixed blocks of encoded strings into one table.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): kotlin.Array<String> {
            // Eleven slots are filled: the second block starts writing at whatever slot the first
            // block returned.
            val result = arrayOfNulls<String>(11)
            val count = decodeBlock(result, 0, "", 13, 50)
            decodeBlock(result, count, "", 7, 24)
            return result as kotlin.Array<String>
        }

        // Each entry is preceded by a char holding its length; returns the next free slot.
        private fun decodeBlock(
            target: kotlin.Array<String?>,
            start: Int,
            data: String,
            firstLength: Int,
            key: Int
        ): Int {
            var count = start
            var length = firstLength
            var index = -1
            // Example: with firstLength 13, the first entry is chars 0 to 12 and index moves to
            // 13. If data continues, the char at 13 gives the next length, and the increment at
            // the top of the loop starts that entry at 14.
            while (true) {
                index++
                target[count++] = decode(key, toChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
            }
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x62).toChar()
            }
            return cs
        }

        // XORs every char with the key and a mask that cycles over seven values.
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 60
                    1 -> 74
                    2 -> 101
                    3 -> 108
                    4 -> 71
                    5 -> 50
                    else -> 98
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
