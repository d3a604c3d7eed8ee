/*
 * Builds a version-sorted listing inside an ObjectNode. invoke walks three nested objects under
 * source.root to a current entry and reads its code. It collects the App items that
 * UpdateManager.checker accepts into a map from version code to download URL. It adds the current
 * entry when that entry has a nonzero code, a non-empty string field and no matching version. It
 * then writes the map's values in ascending key order through CollectionWriter and buildObject.
 * Field names come from an eight-entry table that decodeStrings fills from two packed blocks.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class ItemMapWriter(private val source: SettingsStore2, private val items: List<App>) : (ObjectNode) -> Unit {
    override fun invoke(node: ObjectNode) {
        val currentEntry = (source.root.get(strings[3]).asObject().get(strings[0]).asObject().get(
                strings[4]).asObject())
        val currentCode = currentEntry.get(strings[7]).optInt()
        val available = items.filter { UpdateManager.checker.matchesTarget(it.name) }
                .associate {
            it.versionCode to it.downloadUrl
        }
        // Example: available codes {3, 1} with current code 2 give the sorted values [URL of 1,
        // current entry, URL of 3]; a current code of 0, or one already present, leaves the
        // filtered map unchanged.
        val withCurrent = if (currentCode != 0 && currentEntry.get(strings[2]).optString().isNotEmpty() && currentCode !in available) {
            available + (currentCode to currentEntry)
        } else available

        node.replace(strings[5],  buildObject(CollectionWriter(withCurrent.toSortedMap().values)))
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // each character is XOR-ed with the key and a position-dependent mask
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 54
                    1 -> 8
                    2 -> 17
                    3 -> 121
                    4 -> 77
                    5 -> 96
                    else -> 38
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x26).toChar()
            }
            return chars
        }

        private fun decodeStrings(): Array<String> {
            val result = Array<String>(8) { "" }
            var key = 41
            var count = 0
            var data = ""
            var end = data.length
            var size = 6
            var pos = -1
            // When the first block runs out, the loop resets pos and size and keeps filling result
            // from the next index; reaching the end of the second block stops it.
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
                key = 62
            }
            return result
        }
    }
}
