/*
 * Holds a list of feed items and a list of patch items, and compares them by value. equals and
 * hashCode both use the two lists, so bundles with equal lists are equal and hash alike. toString
 * builds its labels from a four-entry table that the companion decodes in two blocks when the
 * class is initialized, so the table is set before any instance is used.
 */
package com.jetbrains.toolbox

class FeedPatchBundle(
    val feedItems: List<App>,
    val patchItems: List<Plugin>
) {
    /**
     * Each list's own toString supplies the element text between the labels at indices 2 and 3.
     */
    override fun toString() = strings[2] + feedItems + strings[3] + patchItems + ""

    override fun hashCode(): Int {
        var result = feedItems.hashCode()
        // Combines the same two fields that equals compares, so equal bundles always get equal
        // hash codes.
        result = 31 * result + patchItems.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeedPatchBundle) return false

        if (feedItems != other.feedItems) return false
        if (patchItems != other.patchItems) return false

        return true
    }
    companion object {
        private lateinit var strings: Array<String>

        init {
            val decoded = Array(4) { "" }
            var count = 0
            // strings are stored encrypted in two blocks, each entry preceded by its length
            var data = ""
            var length = data.length
            var entryLength = 9
            var pos = -1
            var key = 104
            var lastBlock = false
            while (true) {
                pos++
                decoded[count++] = decrypt(key, toChars(data.substring(pos, pos + entryLength)))
                pos += entryLength
                // After an entry, a remaining character gives the next entry's length; when the
                // block is used up, the loop either stops or moves on to the second block.
                if (pos < length) {
                    entryLength = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                // The second block restarts at pos -1 with entry length 42 and key 97. Its entries
                // go into the same array after those of the first block.
                lastBlock = true
                data = ""
                length = data.length
                entryLength = 42
                pos = -1
                key = 97
            }
            strings = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character entry gets an extra XOR with 0x55 before the position masks.
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        // each character is XORed with the key and a mask chosen by its position
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 6
                    1 -> 89
                    2 -> 95
                    3 -> 58
                    4 -> 77
                    5 -> 12
                    else -> 85
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
