/*
 * Fills a JSON request object from a PluginFilter. The plugin id is always written, while the
 * minimum version, platform filter and excluded ids are added only when present. Field names come
 * from the messages table decoded once in the companion object. The node is changed in place and
 * nothing is returned.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class RequestFieldsWriter(
    private val pluginFilter: PluginFilter
) : (ObjectNode) -> Unit {
    companion object {
        // Field names are stored encoded and decoded once when the class loads.
        private val messages: Array<String> = run {
            val result = Array(5) { "" }
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 14
            var offset = -1
            var key = 9
            var lastBlock = false
            while (true) {
                offset++
                result[count++] = decode(key, unmask(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = packed[offset].code
                    continue
                }
                // After the first block ends, a second block with key 57 is loaded once, and
                // lastBlock stops the loop after it.
                if (lastBlock) break
                packed = ""
                length = packed.length
                chunk = 9
                offset = -1
                key = 57
                lastBlock = true
            }
            result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this extra XOR with 5.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 44
                    1 -> 80
                    2 -> 50
                    3 -> 23
                    4 -> 37
                    5 -> 86
                    else -> 5
                }
                // With key 9 at index 0 the mask is 9 xor 44 = 37.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(json: ObjectNode) {
        json.put(messages[2], pluginFilter.pluginId)
        // A null minimum version leaves its field absent instead of writing JSON null; the
        // platform filter below works the same way.
        pluginFilter.getMinVersion()?.let { version ->
            json.set<JsonNode>(messages[4], version.raw())
        }
        pluginFilter.getPlatformFilter()?.let { platform ->
            json.set<JsonNode>(messages[1], platform.value)
        }
        // An empty exclusion list writes no field, so readers see no key instead of an empty
        // array.
        if (pluginFilter.excludedIds.isNotEmpty()) {
            // Each excluded id is converted with toJsonElement in the iteration order of
            // excludedIds, then wrapped by toJsonArray.
            val list = buildList {
                for (text in pluginFilter.excludedIds) {
                    add(toJsonElement(text))
                }
            }
            json.set<JsonNode>(messages[0], toJsonArray(list))
        }
    }
}
