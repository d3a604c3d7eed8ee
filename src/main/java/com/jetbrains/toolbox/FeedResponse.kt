/*
 * Carries one feed payload: a generation time, the included feed names, the product items and the
 * settings patches. Value semantics cover all four fields. The list fields compare element by
 * element in order, so two responses with the same items in a different order are unequal. Its
 * private label table is decoded at class load by the chunk-and-XOR loop in the companion.
 */
package com.jetbrains.toolbox

class FeedResponse(val feedGenerationTime: String, val includedFeeds: List<String>, val feedItems: List<ProductInfo>, val patches: List<SettingsHolder>) {

    companion object {
        private val strings: Array<String>

        // Decodes the string table: two encoded blocks of length-prefixed chunks
        init {
            // Eight slots, filled in chunk order across both blocks.
            val decoded = arrayOfNulls<String>(8)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 13
            var position = -1
            var key = 63
            var inSecondBlob = false
            while (true) {
                position++
                decoded[count++] = decrypt(key, toChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blobLength) {
                    // The character right after a chunk holds the length of the next chunk as its
                    // char code, so a chunk can be up to 65535 characters long.
                    chunkLength = blob[position].code
                } else if (!inSecondBlob) {
                    blob = ""
                    blobLength = blob.length
                    chunkLength = 45
                    position = -1
                    key = 16
                    inSecondBlob = true
                } else {
                    break
                }
            }

            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4C).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 111
                    1 -> 111
                    2 -> 18
                    3 -> 55
                    4 -> 81
                    5 -> 106
                    else -> 76
                }
                // With the first key, 63, index 0 XORs by 63 xor 111 = 80, and index 7 reuses that
                // mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun hashCode(): Int {
        // Folds the four hashes with multiplier 31 in declaration order, matching the fields that
        // equals compares.
        return ((this.feedGenerationTime.hashCode() * 31 + this.includedFeeds.hashCode()) * 31 + this.feedItems.hashCode()) * 31 + this.patches.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is FeedResponse) {
                if (this.feedGenerationTime == other.feedGenerationTime && this.includedFeeds == other.includedFeeds && this.feedItems == other.feedItems && this.patches == other.patches) {
                    return true
                }
            }

            return false
        } else {
            return true
        }
    }

    override fun toString(): String {
        // Labels from slots 6, 2, 4 and 7 each precede one field, in declaration order.
        return StringBuilder()
                .append(strings[6])
                .append(this.feedGenerationTime)
                .append(strings[2])
                .append(this.includedFeeds)
                .append(strings[4])
                .append(this.feedItems)
                .append(strings[7])
                .append(this.patches)
                .append("")
                .toString()
    }
}
