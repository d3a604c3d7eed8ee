/*
 * Holds an SSL socket factory and a PinnedTrustManager together as one value. Equality, hashing
 * and the text form all depend on both parts. The labels in toString come from a four-entry string
 * table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslSettings(
    val sslSocketFactory: SSLSocketFactory,
    val trustManager: PinnedTrustManager
) {
    override fun toString(): String {
        // Labels come from slots 3 and 1, so the order of the table's entries decides which label
        // precedes which part.
        return strings[3] + sslSocketFactory + strings[1] + trustManager + ""
    }

    override fun hashCode(): Int {
        var result = sslSocketFactory.hashCode()
        // The factory hash is multiplied by 31 before the trust manager hash is added. Hashes 2
        // and 5 give 31*2+5 = 67, and swapping them gives 157.
        result = 31 * result + trustManager.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Other types, and subclasses that are not SslSettings, are rejected before any field is
        // compared.
        if (other !is SslSettings) return false

        if (sslSocketFactory != other.sslSocketFactory) return false
        // Both parts must be equal by their own equals, which keeps equals consistent with
        // hashCode.
        if (trustManager != other.trustManager) return false

        return true
    }

    companion object {
        // Two packed segments of length-prefixed chunks, each decoded with its own key
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(4)
            var count = 0
            // Two segments fill the four slots. The first segment's chunks start at slot 0, and
            // the second continues where the first stopped.
            for ((packed, firstLength, segmentKey) in listOf(Triple("", 13, 87), Triple("", 12, 114))) {
                var chunkLength = firstLength
                var index = 0
                while (true) {
                    table[count++] = decodeString(segmentKey, packed.substring(index, index + chunkLength).toXorChars())
                    index += chunkLength
                    if (index >= packed.length) break
                    chunkLength = packed[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun String.toXorChars(): CharArray {
            val arr: CharArray = toCharArray()
            // Only a one-character chunk gets this extra XOR with key() before decodeString.
            if (arr.size < 2) arr[0] = (arr[0].code xor key().code).toChar()
            return arr
        }

        private fun key(): Char = 18.toChar() // '\022'

        private fun decodeString(key: Int, arr: CharArray): String {
            val mask: IntArray = intArrayOf(9, 40, 49, 82, 72, 120, 18)
            for (i in arr.indices) {
                arr[i] = (arr[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(arr).intern()
        }
    }
}
