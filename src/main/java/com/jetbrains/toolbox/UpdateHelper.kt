/*
 * Reads a JSON catalog from bytes, keeps the items whose build list qualifies against a fixed
 * current version, and answers tag-filter and display-formatting questions about them. parseItems
 * walks the item array, calls hasNewerVersion on each item's builds, and maps a string field to a
 * ContextHolder that wraps a nested object. matchesFilter later reads that wrapped node for its
 * tag list and its named pattern groups. Every field name and output text comes from a string
 * table that the companion decodes once.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import java.time.Duration

class UpdateHelper {
    /**
     * Returns true at the first build where the current version is at least the build's strings[5]
     * version and the build either lacks strings[25] or has a strings[16] version at least the
     * current one. An empty array gives false.
     */
    fun hasNewerVersion(builds: ArrayNode): Boolean {
        val current = VersionPath(strings[13])
        for (build in builds) {
            if (current.compareTo(VersionPath(build.asObject().get(strings[5]).optString())) >= 0) {
                if (!build.asObject().has(strings[25]) || VersionPath(build.asObject().get(strings[16]).optString()).compareTo(current) >= 0) {
                    return true
                }
            }
        }

        return false
    }

    fun parseItems(data: ByteArray): Map<String, ContextHolder> {
        val root = data.deserialize(strings[4])
        // A LinkedHashMap keeps catalog order, and a repeated key overwrites the earlier holder.
        val items: MutableMap<String, ContextHolder> = LinkedHashMap()
        for (entry in root.get(strings[3]).asArray()) {
            val item = entry.asObject()
            if (hasNewerVersion(item.get(strings[24]).asArray())) {
                items[item.get(strings[20]).optString()] = ContextHolder(item.get(strings[32]).asObject())
            }
        }

        return items
    }

    fun matchesFilter(holder: ContextHolder, tag: String): Boolean {
        // These two tag values skip every check and match.
        if (tag != strings[22] && tag != strings[31]) {
            val tags = holder.node.get(strings[1]).asArray()
            // No tags at all matches everything
            if (tags.isEmpty()) {
                return true
            }
            for (entry in tags) {
                val value = entry.optString()
                if (tag == value) {
                    return true
                }
                // These entries decide the result at once, even when that result is false, so any
                // later entries are never looked at.
                if (value == strings[34]) {
                    return tag == strings[36] || tag == strings[18]
                }
                if (value == strings[10]) {
                    return tag == strings[23] || tag == strings[11]
                }
                // The do-while(false) lets break@checks end the checks for one entry and move on
                // to the next entry.
                checks@ do {
                    if (value.startsWith(strings[8])) {
                        // The first six characters and the last one are dropped, and the rest is
                        // split into single characters, each of which is compared to the tag.
                        val parts = value.substring(6, value.length - 1).split("").iterator()
                        while (true) {
                            if (!parts.hasNext()) {
                                break@checks
                            }
                            if (tag == parts.next()) {
                                return true
                            }
                        }
                    }

                    if (!value.contains(strings[37])) {
                        // The pattern list is chosen by prefix: after a five-character drop it is
                        // looked up under strings[27], after stripping six leading characters and
                        // the last one it is looked up under strings[28], and otherwise it comes
                        // from toJsonArray().
                        val patterns: ArrayNode = if (value.startsWith(strings[40])) {
                            holder.node.get(strings[27]).asObject().get(value.drop(5)).asArray()
                        } else if (value.startsWith(strings[30])) {
                            val group = holder.node.get(strings[28]).asObject()
                            group.get(value.substring(6, value.length - 1)).asArray()
                        } else {
                            toJsonArray()
                        }

                        for (pattern in patterns) {
                            if (tag == pattern.optString()) {
                                return true
                            }
                            // The regex is searched anywhere inside the tag and does not have to
                            // match the whole tag.
                            if (pattern.optString().contains(strings[14])
                                && Regex(pattern.optString().replace(strings[14], strings[12])).containsMatchIn(tag)) {
                                return true
                            }
                        }
                    } else if (Regex(value.replace(strings[14], strings[6])).containsMatchIn(tag)) {
                        return true
                    }
                } while (false)
            }

            // No entry matched, so the tag is rejected.
            return false
        }

        return true
    }

    fun formatDuration(duration: Duration): String {

        // The conversions truncate, so 59 seconds gives 0 minutes. For example, 90 minutes gives
        // hours = 1 and strings[9], and 30 hours gives days = 1 and strings[41].
        val minutes = duration.toMinutes()
        val hours =duration.toHours()
        val days = duration.toDays()

        return if (minutes == 0L) strings[17]
        else if (minutes < 10L) strings[2]
        else if (hours < 6L) strings[9]
        else if (days == 0L) strings[21]
        else if (days < 7L) strings[41]
        else strings[0]
    }

    fun formatNumber(value: Double): String {
        // String.format uses the default locale here.
        return String.format(strings[15], value)
    }

    companion object {
        /**
         * The table is decoded once, when the class is initialized.
         */
        private val strings: Array<String> = decodeStrings()

        // Two passes over length-prefixed chunks, each pass with its own key
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // This table has 44 slots; the first pass starts with a 14-character chunk and key
            // 122, and the second starts with a 2-character chunk and key 73.
            val result = arrayOfNulls<String>(44)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 14
            var key = 122
            var index = -1
            var firstPass = true
            while (true) {
                index++
                result[count++] = xorDecode(key, prepareChars(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (!firstPass) {
                    break
                }
                firstPass = false
                data = ""
                length = data.length
                chunk = 2
                index = -1
                key = 73
            }

            return result as Array<String>
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A single-character chunk is xored with 0x55 before decoding.
                chars[0] = (chars[0].code xor 0x55).toChar()
            }

            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 46
                    1 -> 2
                    2 -> 126
                    3 -> 109
                    4 -> 5
                    5 -> 36
                    else -> 0x55
                }

                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}
