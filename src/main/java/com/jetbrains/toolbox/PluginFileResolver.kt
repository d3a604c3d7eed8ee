/*
 * Resolves which plugin entries apply to a selected item and locates plugin files on disk. All
 * user-visible text, JSON keys and file names come from a string table that the companion decodes
 * once, which every member indexes. `selectCandidates` checks the selected item, filters the known
 * plugins against the installed apps, then adds entries found under installed instances through
 * `collectMatches` and `buildEntry`, and finally a template entry. `findSingleFile` and
 * `replaceInAll` are independent helpers.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import java.io.File
import org.tinylog.kotlin.Logger

class PluginFileResolver private constructor() {

    companion object {
        /**
         * Built once when the companion initialises. Every lookup below indexes this table, so
         * indices must stay below its size of 50.
         */
        private val strings: Array<String> = decodeStrings()

        /** The one resolver. */
        val instance = PluginFileResolver()

        // Builds the string table from two encoded blocks, each made of length-prefixed segments
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(50)
            // The first block fills from index 0. Its returned count is where the second block
            // starts appending.
            val count = decodeBlock("", 13, 21, decoded, 0)
            decodeBlock("", 19, 113, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * Decodes the segment of `firstLength` chars, then reads the code of the next char as the
         * length of the following segment. It returns the index after the last written slot.
         */
        private fun decodeBlock(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                target[count++] = decode(key, prepare(block.substring(offset, offset + length)))
                offset += length
                if (offset >= block.length) return count
                length = block[offset].code
                offset++
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-char segment is XORed with 0x71 before the shared decode.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x71).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 chars, and each char is XORed with `key xor mask`. For
                // example, index 8 gives 8 % 7 = 1, so mask 83, and with key 21 the char is XORed
                // with 21 xor 83 = 70.
                val mask = when (index % 7) {
                    0 -> 98
                    1 -> 83
                    2 -> 86
                    3 -> 34
                    4 -> 23
                    5 -> 8
                    else -> 113
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Returns a new list in which each string has every occurrence of one table entry replaced by
     * `version`.
     */
    fun replaceInAll(list: List<String>, version: String): List<String> = list.map { it.replace(strings[44], version) }

    /**
     * Fails with `IllegalStateException` if the listing returns null, if no file matches the
     * suffix filter, or if more than one matches.
     */
    fun findSingleFile(dir: File): File =
        checkNotNull(dir.listFiles(SuffixFilenameFilter)) { strings[22] + dir }
            .apply {
                check(isNotEmpty()) { strings[26] + dir }
                // The message for the duplicate case lists every matching file name.
                if (size > 1) error(strings[8] + dir + strings[35] + joinToString(transform = FileNameGetter))
            }
            .first()

    /**
     * Returns an empty list unless the selected item has an icon, a numeric channel and a textual
     * product in its config.
     */
    fun selectCandidates(knownPlugins: List<Context>, item: ItemEntry): List<Context> {
        if (item.selectedItem.icon == null) return emptyList()
        val productVersion = item.selectedItem.channel.split(*charArrayOf()).first().toIntOrNull() ?: return emptyList()
        val product = getStringValue(
            item.config,
        ) ?: return emptyList()

        // Read once and reused by every match below.
        val installedApps = installedApps
        val result = mutableListOf<Context>()

        for (plugin in knownPlugins) {
            if (!Allowlists.isAllowed(plugin.id)) continue
            if (Allowlists.productOf(plugin) != product) continue
            // Plugins whose version does not yield an Int are skipped rather than failing.
            val pluginVersion = plugin.version.split(*charArrayOf()).first().toIntOrNull() ?: continue
            val prefix = Allowlists.prefixOf(plugin)
            // keep a known plugin only if a matching installation of that product exists
            val hive = if (prefix != null) "_$prefix$product" else product
            val haveProduct = installedApps.any { it.shortName == strings[48] + pluginVersion && it.hive == hive && it.wave == productVersion }
            if (haveProduct) result.add(plugin)
        }

        // Four fixed probes follow, each with its own hive name and plugin file ids. Their entries
        // are appended after the known plugins in this order.
        collectMatches(installedApps, productVersion, product, strings[45], listOf(strings[0]), item.selectedItem, result)
        collectMatches(installedApps, productVersion, product, strings[9], listOf(strings[11], strings[41]), item.selectedItem, result)
        collectMatches(installedApps, productVersion, product, strings[4], listOf(strings[43]), item.selectedItem, result)
        collectMatches(installedApps, productVersion, product, strings[39], listOf(strings[21]), item.selectedItem, result)

        // The template entry is added only if the resulting `Context` reports itself valid.
        val templateJson = item.selectedItem.withSignature(true)
        templateJson.replace(strings[12], BooleanNode.valueOf(true))
        templateJson.replace(strings[23], TextNode.valueOf(strings[27]))
        templateJson.get(strings[6]).optObject().replace(strings[13], TextNode.valueOf(strings[47] + product))
        Context(App(templateJson)).takeIf { it.isValid }?.let { result.add(it) }

        // When the config flag is set, every collected entry is replaced by a flagged copy.
        return if (item.config.get(strings[38]).optBoolean()) result.map { it.withFlag(true) } else result
    }

    /**
     * Only a textual node at the two-key path yields a value. A missing or non-text node gives
     * null.
     */
    fun getStringValue(config: ObjectNode): String? {
        val node = getByPath(config, strings[3], strings[14])
        return if (node?.isTextual == true) node.optString() else null
    }

    /**
     * The `product` argument fills three separate keys. The file's base64 URI and a nested details
     * object are also stored.
     */
    private fun buildEntry(pluginEntry: File, version: String, channel: String, product: String): Context {
        val entry = newObject()
        entry.replace(strings[31], TextNode.valueOf(version))
        entry.replace(strings[5], TextNode.valueOf(channel))
        entry.replace(strings[2], TextNode.valueOf(pluginEntry.name))
        entry.replace(strings[19], TextNode.valueOf(product))
        entry.replace(strings[17], TextNode.valueOf(product))
        entry.replace(strings[28], TextNode.valueOf(product))
        entry.replace(strings[42], TextNode.valueOf(pluginEntry.toBase64Uri()))
        val details = newObject()
        details.replace(strings[40], TextNode.valueOf(strings[18]))
        details.replace(strings[33], TextNode.valueOf(pluginEntry.name))
        entry.replace(strings[10], details)
        return Context.create(entry, pluginEntry.parent, strings[49], null)
    }

    /**
     * Matches instances on three fields: the `hive` argument against `shortName`, and `product`
     * against the instance's `hive`. Each existing child file becomes one entry, with `hive`
     * passed on as its product.
     */
    private fun collectMatches(
        installedApps: List<VsInstance>,
        productVersion: Int,
        product: String,
        hive: String,
        pluginIds: List<String>,
        context: App,
        result: MutableList<Context>
    ) {
        for (instance in installedApps) {
            if (instance.shortName != hive || instance.wave != productVersion || instance.hive != product) continue
            for (pluginId in pluginIds) {
                instance.path.resolveChild(pluginId).takeIf { it.exists() }?.let { file ->
                    result.add(
                        buildEntry(
                            file,
                            context.version,
                            context.channel,
                            hive
                        )
                    )
                }
            }
            // Logged for every matching instance, even when none of the plugin files exist.
            Logger.info("${strings[25]}$hive${strings[16]}$productVersion${strings[29]}$product${strings[7]}${instance.path}${strings[37]}${pluginIds.joinToString()}${strings[15]}")
        }
    }
}
