/*
 * Holds the matching rules for one plugin id and applies them to an App to produce a Decision, and
 * also serializes itself to JSON. The rules are an optional minimum version, an optional platform
 * build filter and a mutable list of excluded ids that is compared against the app's channel.
 * evaluate runs its checks in a fixed order, and any failed check returns DECLINED at once.
 * toSerialized writes the filter through RequestFieldsWriter, and describe places that output into
 * a copy of a caller's config. The companion builds its string table once when the class loads,
 * and describe uses it for a field key.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant

class PluginFilter(
    val pluginId: String,
    private var minVersion: VersionInfo?,
    private var platformFilter: BuildNumber?,
    excludedIds: List<String>
) {
    /**
     * The copy shares the minVersion and platformFilter references with the source. excludedIds is
     * copied into new lists, so later edits to either filter's list do not affect the other.
     */
    constructor(other: PluginFilter) : this(other.pluginId, other.minVersion, other.platformFilter, other.excludedIds.toMutableList())
    /**
     * The filter owns this list, and addExcludedId appends to it with no duplicate check.
     */
    internal val excludedIds: MutableList<String> = excludedIds.toMutableList()
    private var hasLimit = false
    private var timestamp: Instant = Instant.EPOCH

    fun toSerialized(): ObjectNode {
        return buildObject(RequestFieldsWriter(this))
    }

    fun describe(config: ObjectNode): ObjectNode {
        // Working on a deep copy leaves the caller's config unchanged. set then replaces any value
        // already stored under that key.
        val builder = config.deepCopy()
        builder.set<JsonNode>(strings[4], toSerialized())
        return builder
    }

    /**
     * The result is ACCEPTED or SKIPPED only when every earlier check passes. Between those two,
     * only the channel test at the end decides.
     */
    fun evaluate(app: App): Decision {
        // The app matches if its name equals pluginId or any of its tags does. For example, an app
        // with a different name but the tag list [pluginId] passes this check.
        if (pluginId != app.name && !app.tags.contains(pluginId)) return Decision.DECLINED

        val version = app.versionInfo
        val releaseDate = if (!hasLimit) null else app.releaseDate

        if (releaseDate != null) {
            val todayDate = timestamp.atZone(SystemZone.zone).toLocalDate()
            if (todayDate < releaseDate) return Decision.DECLINED
        }

        val minimumVersion = minVersion
        if (minimumVersion != null && minimumVersion.getBuildNumber() < version.getBuildNumber()) return Decision.DECLINED

        val platform = platformFilter
        // Both sides are reduced with parseNumber before they are compared. A null filter lets
        // every platform through.
        if (platform != null && platform.parseNumber() != app.sizeInfo.parseNumber()) return Decision.DECLINED

        val releaseInstant = app.releaseInstant
        if (releaseInstant != null && releaseInstant < Instant.now()) return Decision.DECLINED

        // This checks the app's channel against excludedIds, not its name. A listed channel gives
        // SKIPPED instead of DECLINED.
        return if (app.channel !in excludedIds) Decision.ACCEPTED else Decision.SKIPPED
    }

    fun getMinVersion(): VersionInfo? = minVersion
    fun getPlatformFilter(): BuildNumber? = platformFilter

    fun setMinVersion(version: VersionInfo) { minVersion = version }

    // Sets the filter when none is present, otherwise clears it
    fun setPlatformFilter(filter: BuildNumber) {
        if (platformFilter == null) {
            platformFilter = filter
            return
        }
        platformFilter = null
    }

    fun addExcludedId(id: String) { excludedIds.add(id) }

    /**
     * Returns the same field as getMinVersion.
     */
    fun currentVersion(): VersionInfo? = minVersion

    companion object Companion {
        private val strings: Array<String> = decodeStrings()
        /**
         * These accessors let code outside the class read private state without going through an
         * instance method.
         */
        fun platformOf(filter: PluginFilter): BuildNumber? = filter.platformFilter
        fun excludedIdsOf(filter: PluginFilter): List<String> = filter.excludedIds

        // Strings are stored as length-prefixed chunks in two blocks, each XOR-masked with its own key
        private fun decodeStrings(): Array<String> {
            // The table has 11 slots. The first block starts at slot 0, and the count it returns
            // becomes the second block's start index.
            val decoded = arrayOfNulls<String>(11)
            var count = 0
            count = decodeBlock("", '\u0011'.code, 126, decoded, count)
            decodeBlock("", '\u0004'.code, 84, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * Starting pos at -1 lets the first pos++ land on index 0. Each later pos++ steps past the
         * length character. Trace: with firstLength 3, the chunk is data[0,3) and pos becomes 3.
         * If data continues, data[3] gives the next length n, and the next chunk is data[4,4+n).
         * The method returns the next free slot index.
         */
        private fun decodeBlock(data: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                into[count++] = unmask(key, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) return count
                chunkLength = data[pos].code
            }
        }

        /**
         * Only a one-character chunk gets this extra XOR, and it is applied before the per-index
         * mask.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the block key combined with one of seven masks chosen by
         * index % 7. Intern returns the canonical String instance.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 62
                    1 -> 31
                    2 -> 30
                    3 -> 13
                    4 -> 87
                    5 -> 16
                    else -> 79
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
