/*
 * Pairs a channel id and name with its FeedResponse as an immutable value. Equality, hashing and
 * the text form all include the feed, so they delegate to the equals, hashCode and toString of
 * FeedResponse. The labels used by toString are decoded once, on first use of the class, into a
 * private companion table.
 */
package com.jetbrains.toolbox

class FeedChannel(val channelId: String, val channelName: String, val feed: FeedResponse) {

    companion object {
        private val strings: Array<String>

        // Decodes the string table: two encoded blocks of length-prefixed chunks
        init {
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // Length of the first chunk of the first block; every later length is read from the
            // character that follows a chunk.
            var chunkLength = 3
            var position = -1
            var key = 68
            var inSecondBlob = false
            while (true) {
                position++
                decoded[count++] = decrypt(key, toChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blobLength) {
                    chunkLength = blob[position].code
                } else if (!inSecondBlob) {
                    blob = ""
                    blobLength = blob.length
                    chunkLength = 16
                    position = -1
                    // The second block uses its own key, so the same encoded character yields a
                    // different result in each block.
                    key = 40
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
                // Applies only when a chunk is a single character, before the positional XOR in
                // decrypt.
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 71
                    1 -> 125
                    2 -> 62
                    3 -> 44
                    4 -> 105
                    5 -> 116
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun hashCode(): Int {
        // Same 31-based fold as the other value classes here; Int overflow wraps, and the result
        // changes whenever the hash of the feed does.
        return (this.channelId.hashCode() * 31 + this.channelName.hashCode()) * 31 + this.feed.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is FeedChannel) {
                if (this.channelId == other.channelId && this.channelName == other.channelName && this.feed == other.feed) {
                    return true
                }
            }

            return false
        } else {
            return true
        }
    }

    override fun toString(): String {
        // Labels come from slots 3, 4 and 1, placed before the id, the name and the feed value
        // respectively.
        return StringBuilder().append(strings[3]).append(this.channelId).append(strings[4]).append(this.channelName).append(strings[1]).append(this.feed).append("").toString()
    }
}
