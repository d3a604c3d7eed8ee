/*
 * Represents a failed download as a DownloadResult carrying an error description plus optional
 * header facts: whether headers arrived, Last-Modified and ETag. Equality and hashing use all four
 * values, and toString joins them with labels from a five-entry table built once when the
 * companion object initializes. The table is filled by two loops that slice length-prefixed
 * entries from a packed string and transform each one with a per-position XOR key.
 */
package com.jetbrains.toolbox

/**
 * Result object that contains an error string and some information about the failed response.
 */
internal class ErrorResponse(val errorDescription: String, private val hasHeaders: Boolean = false, private val lastModified: String? = null, private val eTag: String? = null) :
    DownloadResult() {

    /**
     * Returns errorDescription, so both names read the same value.
     */
    val error: String
        get() = errorDescription

    override fun toString(): String {
        // Labels are used in the order 2, 3, 0 and 4 between the fields, so reordering the table
        // changes the printed text.
        return StringBuilder().append(labels[2]).append(error).append(labels[3]).append(hasHeaders).append(labels[0]).append(lastModified).append(labels[4]).append(eTag).append("").toString()
    }

    override fun hashCode(): Int {
        // Combines with the multiplier 31 the same four values that equals compares, so equal
        // objects hash equally; a null header value adds 0, and hasHeaders adds 1 or 0.
        return (((error.hashCode() * 31 + (if (hasHeaders) 1 else 0)) * 31 + (lastModified?.hashCode() ?: 0)) * 31 + (eTag?.hashCode() ?: 0))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorResponse) return false
        return error == other.error && hasHeaders == other.hasHeaders && lastModified == other.lastModified && eTag == other.eTag
    }

    companion object {
        private val labels: Array<String> = buildLabels()

        // Decodes two packed segments into one table; each entry is prefixed by its length.
        private fun buildLabels(): Array<String> {
            val array = arrayOfNulls<String>(5)
            var index = 0

            var s = ""
            var l = s.length
            // The first entry's length comes from this value, and each later length is read from
            // the character at the current position in s.
            var c = 15.toChar()

            var j = -1
            while (true) {
                // Pre-incrementing j skips the length character, then c.code characters are taken
                // as one entry.
                val text = s.substring(++j, j + c.code).toXorChars()

                val tmp = index++

                array[tmp] = decodeString(0x45, text)

                // j now points at the next entry's length character, and reaching l ends the
                // segment.
                j += c.code

                if (j >= l) {
                    break
                }

                c = s[j]
            }

            // The second segment continues filling the array from where index stopped, using seed
            // 0x30 instead of 0x45.
            s = ""
            l = s.length
            c = 13.toChar()

            j = -1

            while (true) {
                val text = s.substring(++j, j + c.code).toXorChars()

                val tmp = index++

                array[tmp] = decodeString(0x30, text)

                j += c.code

                if (j >= l) {
                    break
                }

                c = s[j]
            }

            @Suppress("UNCHECKED_CAST")
            return array as Array<String>
        }

        private fun String.toXorChars(): CharArray {
            val text = this
            return text.toCharArray().apply {
                if (size < 2) {
                    // Only a one-character entry gets this extra XOR with 0xb, and longer entries
                    // pass through unchanged.
                    this[0] = (this[0].code xor 0xb).toChar()
                }
            }
        }

        private fun decodeString(seed: Int, text: CharArray): String {
            val iterator = text.indices.iterator()
            while (iterator.hasNext()) {
                val i = iterator.next()
                val c = text[i]
                // The key repeats every seven characters; for example at position 9, 9 % 7 = 2
                // gives k = 113, so with seed 0x45 the character is XORed with 0x45 xor 113 = 52.
                val k = when (i % 7) {
                    0 -> 107
                    1 -> 8
                    2 -> 113
                    3 -> 107
                    4 -> 81
                    5 -> 32
                    else -> 11
                }
                text[i] = (c.code xor (seed xor k)).toChar()
            }
            return String(text).intern()
        }
    }
}
