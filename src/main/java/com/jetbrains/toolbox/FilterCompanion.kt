/*
 * Builds PluginFilter values from an App, from a Context's app, or from a JSON config object. The
 * config path reads one nested object, calls fail when it or its name is empty, keeps a version
 * only if it has a build number, and keeps a minimum build only if it is positive. Keys and
 * messages come from a ten-entry table filled once when the object initializes, by unpacking two
 * length-prefixed blocks and XOR-decoding each part.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

object FilterCompanion {
    /**
     * The first block fills from index 0 and returns the next free index, so the second block
     * continues right after it.
     */
    private val strings = Array(10) { "" }.also { out ->
        val next = unpack("", 22, 27, out, 0)
        unpack("", 14, 16, out, next)
    }

    /**
     * The product path sets no minimum build and an empty channel list.
     */
    fun fromProduct(product: App): PluginFilter {
        return PluginFilter(product.name, product.versionInfo, null, listOf())
    }

    fun fromContext(context: Context): PluginFilter {
        return fromProduct(context.app())
    }

    fun fromConfig(config: ObjectNode): PluginFilter {
        val filter = config.get(strings[9]).optObject()
        if (filter.isEmpty()) fail(strings[0])

        val name = filter.get(strings[1]).optString()
            .also { if (it.isEmpty()) fail(strings[3]) }

        // A version without a build number, or a minimum build that is not positive, becomes null
        // rather than a filter condition.
        val version = VersionInfo(filter.get(strings[7]).optObject()).let { if (it.hasBuildNumber()) it else null }
        val minBuild = BuildNumber(filter.get(strings[8]).optObject()).let { if (it.positive) it else null }

        val filterChannels = filter.get(strings[5]).optArray()
            .map { node -> node.asText() }

        return PluginFilter(name, version, minBuild, filterChannels)
    }

    // Splits a block of length-prefixed parts and decodes each into out, starting at position
    private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, position: Int): Int {
        var next = position
        var length = firstLength
        var index = 0
        // After the first part, the code of the single char before each part gives that part's
        // length. For example, with a first length of 22, index becomes 22, the char there gives
        // the next length, and index moves to 23.
        while (true) {
            out[next++] = decode(key, prepare(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) return next
            length = packed[index].code
            index++
        }
    }

    private fun prepare(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            // Parts shorter than two chars get an extra XOR on their only char before decoding.
            chars[0] = (chars[0].code xor 0x15).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 122
                1 -> 67
                2 -> 23
                3 -> 106
                4 -> 81
                5 -> 15
                else -> 21
            }
            // Each char is XORed with key xor a mask chosen by i % 7. For example, with key 27 at
            // i = 8 the mask is 67, so the char is XORed with 88.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
