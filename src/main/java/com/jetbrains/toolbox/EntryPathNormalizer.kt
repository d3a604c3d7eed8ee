/*
 * Maps a JSON map entry to a pair by rewriting only its key with File.separator and keeping the
 * JsonNode value. It can be used directly as a transform function, for example with map over a
 * map's entries. A private name table is filled once, when the object initializes, by cutting a
 * packed string into chunks and decoding each one.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import java.io.File

internal object EntryPathNormalizer : (Map.Entry<String, JsonNode>) -> Pair<String, JsonNode> {
    // Unpacks the length-prefixed chunks of the packed string
    @Suppress("UNCHECKED_CAST")
    private val names: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val packedLength = packed.length
        // The first chunk length is fixed here; later lengths come from the packed string. With 6,
        // characters 0 to 5 form the first name, character 6 holds the next length, and the next
        // chunk starts at 7.
        var chunkLength = 6
        var pos = -1
        while (true) {
            pos++
            result[count++] = decodeString(23, decodeChars(packed.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= packedLength) {
                break
            }
            // The character right after a chunk is a length, not data; the pos++ at the top of the
            // loop skips it.
            chunkLength = packed[pos].code
        }
        result as Array<String>
    }

    override fun invoke(entry: Map.Entry<String, JsonNode>): Pair<String, JsonNode> {
        // A new Pair is returned and the entry itself is left untouched.
        return Pair(entry.key.replace("", File.separator), entry.value)
    }

    private fun decodeChars(
        org: String,
    ): CharArray {
        val sa = org.toCharArray()
        // Only a one-character array has its character XORed with 94.
        if ((sa.size) < 2) {
            sa[0] = (sa[0].code.xor(94).toChar())
        }
        return sa
    }

    // XORs each character with the key combined with a position-dependent mask
    private fun decodeString(key: Int, chars: CharArray): String {
        for (pos in chars.indices) {
            // For example, at position 3 the mask is 34, so each character is XORed with 23 xor 34
            // = 53.
            val mask = when (pos % 7) { 0 -> 28; 1 -> 98; 2 -> 38; 3 -> 34; 4 -> 103; 5 -> 97; else -> 94 }
            chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
