/*
 * Holds what a response reported: range support, Last-Modified, ETag, Content-Range, Content-Type
 * and the number of bytes downloaded, as a DownloadResult. Equality and hashing cover all six
 * values. toString prints them between labels from a six-entry table decoded once when the
 * companion object initializes. Decoding runs two segments with seeds 0x30 and 0x33, and its key
 * cycle and its single-character XOR value of 0x64 differ from those in ErrorResponse.
 */
package com.jetbrains.toolbox

/**
 * Stores values of the received response headers, especially `Last-Modified` and `ETag`, and the downloaded size.
 */
internal class ResponseHeaders(
    private val supportRanges: Boolean?,
    val lastModified: String?, private val eTag: String?,
    private val contentRange: String?, private val contentType: String?,
    private val downloadedSize: Long
) :
    DownloadResult() {

    override fun toString(): String {
        // Labels are used in the order 4, 0, 5, 3, 2 and 1, so the table order decides which label
        // precedes which field.
        return StringBuilder().append(labels[4]).append(supportRanges).append(labels[0]).append(lastModified).append(labels[5]).append(eTag).append(labels[3]).append(contentRange).append(labels[2]).append(contentType).append(labels[1]).append(downloadedSize).append("").toString()
    }

    override fun hashCode(): Int {
        // downloadedSize goes through Long.hashCode, which folds its high and low 32 bits together
        // before joining the chain.
        return (((((supportRanges?.hashCode() ?: 0) * 31 + (lastModified?.hashCode() ?: 0)) * 31 + (eTag?.hashCode() ?: 0)) * 31 + (contentRange?.hashCode()
            ?: 0)) * 31 + (contentType?.hashCode()
            ?: 0)) * 31 + downloadedSize.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResponseHeaders) return false
        return supportRanges == other.supportRanges && lastModified == other.lastModified && eTag == other.eTag && contentRange == other.contentRange
            && contentType == other.contentType && downloadedSize == other.downloadedSize
    }

    companion object {
        private val labels: Array<String> = buildLabels()

        // Decodes two packed segments into one table; each entry is prefixed by its length.
        private fun buildLabels(): Array<String> {
            // The two segments together must yield exactly six entries: a seventh overruns the
            // array, and fewer leave a null slot behind the unchecked cast.
            val array = arrayOfNulls<String>(6)
            var index = 0

            var s = ""
            var l = s.length
            var c = 15.toChar()

            var j = -1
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

            s = ""
            l = s.length
            // The second segment's first entry is 25 characters long, and later lengths come from
            // the packed string itself.
            c = 25.toChar()

            j = -1

            while (true) {
                val text = s.substring(++j, j + c.code).toXorChars()

                val tmp = index++

                array[tmp] = decodeString(0x33, text)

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
                    this[0] = (this[0].code xor 0x64).toChar()
                }
            }
        }

        private fun decodeString(seed: Int, text: CharArray): String {
            val iterator = text.indices.iterator()
            while (iterator.hasNext()) {
                val i = iterator.next()
                val c = text[i]
                // For example at position 0 with seed 0x30 the character is XORed with 0x30 xor 26
                // = 42; positions 5 and 6 share k = 100.
                val k = when (i % 7) {
                    0 -> 26
                    1 -> 56
                    2 -> 77
                    3 -> 15
                    4 -> 7
                    5 -> 100
                    else -> 100
                }
                text[i] = (c.code xor (seed xor k)).toChar()
            }
            // intern returns the pooled instance, so equal decoded labels share one String object.
            return String(text).intern()
        }
    }
}
