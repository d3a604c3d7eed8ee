/*
 * Links a CacheRequest source, a ProductInfo item and an optional ItemBundle of details, and
 * builds a one-line description from the source's display name and the item's JSON. The fixed text
 * in that description comes from a companion table. The table is decoded on first use with the
 * same chunked, two-part scheme as the other tables, using its own lengths, keys and masks.
 */
package com.jetbrains.toolbox

class ResourceRef(
    val source: CacheRequest,
    val item: ProductInfo,
    val details: ItemBundle?,
) {
    fun describe(): String {
        // The details field plays no part in this text. A literal closing brace follows the item's
        // JSON.
        return "${strings[2]}${source.displayName()}${strings[1]}${item.toJson()}}"
    }
    
    companion object {
        // String table, stored in two parts that are decoded with different keys
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var offset = -1
            var key = 59
            var secondPart = false
            while (true) {
                offset++
                result[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = data.length
                chunkLength = 16
                offset = -1
                key = 80
            }
            result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets this extra xor before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 97
                    1 -> 16
                    2 -> 80
                    3 -> 1
                    4 -> 13
                    5 -> 94
                    else -> 9
                }
                // Each char is xored with key xor mask(index % 7), so the same routine decodes
                // both parts and only the key changes.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
