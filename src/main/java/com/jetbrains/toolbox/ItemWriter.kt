/*
 * Fills an ObjectNode that describes one optional App. With an item, it writes a true flag, the
 * channel, the license node and a JSON array of that item's entries from store.configs. Without
 * one, it writes a false flag and an empty array under other table keys. Both cases then write a
 * constant string and the result of store.writeEntries over the root settings and the tags. Field
 * names come from a ten-entry table decoded from two blocks in the companion.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class ItemWriter(private val store: ConfigStore, private val item: App?,
                         private val tags: List<App>) : (ObjectNode) -> Unit {
    override fun invoke(node: ObjectNode) {
        with(node) {
            if (item != null) {
                put(strings[6], true)
                put(strings[4], item.channel)
                replace(strings[8], item.license)

                replace(strings[2],
                        toJsonArray(store.configs[item].orEmpty()
                                .map { toJsonElement(it) }))
            } else {
                put(strings[3], false)
                replace(strings[7], toJsonArray())
            }
            put(strings[5], strings[1])
            // The tags are written whether or not item is null, and replace overwrites any earlier
            // value under that key.
            replace(strings[9], store.writeEntries(store.rootSettings.root, tags))
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // each character is XOR-ed with the key and a position-dependent mask
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 55
                    1 -> 60
                    2 -> 12
                    3 -> 44
                    4 -> 40
                    5 -> 6
                    else -> 125
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x7d).toChar()
            }
            return chars
        }

        private fun decodeStrings(): Array<String> {
            val result = Array<String>(10) { "" }
            // The first block is decoded with key 100 and the second with key 46; both start with
            // a chunk of length 9 and fill result through one running count.
            var key = 100
            var count = 0
            var data = ""
            var end = data.length
            var size = 9
            var pos = -1
            var secondPart = false
            while (true) {
                pos++
                result[count++] = decodeChars(key, prepareChars(data.substring(pos, pos + size)))
                pos += size
                if (pos < end) {
                    size = data[pos].toInt()
                    continue
                }
                if (secondPart) {
                    break
                }
                // the remaining entries are stored in a second block with its own key
                secondPart = true
                data = ""
                end = data.length
                size = 9
                pos = -1
                key = 46
            }
            return result
        }
    }
}
