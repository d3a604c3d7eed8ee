package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Writes project metadata (id, name, enabled state, path, last-modified, tags, and link)
 * into the given [ObjectNode].
 *
 * The link is chosen by the title: a title matching one known kind prefers the url, another
 * prefers the vendor; otherwise the first non-empty of url and vendor is used. No link is
 * written when both are empty.
 *
 * @property owner The [Project] to serialize.
 */
internal class StatusReportWriter(private val owner: Project) : (ObjectNode) -> Unit {
    override fun invoke(node: ObjectNode) {
        writeReport(node)
    }

    fun writeReport(node: ObjectNode) {
        node.put(keys[8], owner.id)
        node.put(keys[9], owner.name)
        node.put(keys[6], owner.enabled)
        node.put(keys[1], owner.path)
        node.put(keys[4], owner.lastModified.toEpochMilli())

        val tags = mutableListOf<Any?>()
        for (tag in owner.tags) {
            tags.add(tag.createProvider())
        }
        node.set<JsonNode>(keys[5], toJsonArray(tags.map { toJsonElement(it) }))

        // Pick the link matching the title, falling back to whichever one is non-empty
        val link = when {
            owner.title == keys[2] &&
                owner.url.isNotEmpty() -> owner.url
            owner.title == keys[7] &&
                owner.vendor.isNotEmpty() -> owner.vendor
            owner.url.isNotEmpty() -> owner.url
            owner.vendor.isNotEmpty() -> owner.vendor
            else -> ""
        }
        if (link.isNotEmpty()) {
            node.put(keys[3], KeyDecodeCache.register(link))
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val keys: Array<String> = arrayOfNulls<String>(10).also {
            val next = unpack("", 46, 9, it, 0)
            unpack("", 92, 4, it, next)
        } as Array<String>

        // Splits a packed string of length-prefixed chunks into [target]; returns the next free index.
        private fun unpack(packed: String, key: Int, firstLength: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                target[count++] = decode(key, toKeyChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) return count
                chunkLength = packed[pos].code
            }
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        // Reverses the position-dependent XOR applied to the stored string constants.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 93
                    1 -> 26
                    2 -> 11
                    3 -> 113
                    4 -> 119
                    5 -> 48
                    else -> 57
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
