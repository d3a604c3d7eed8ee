/*
 * Pairs a Context with a list of SettingsHolder entries and adds up the entries' sizes. Equality
 * and hashing both use the two fields, so bundles with equal info and equal entries in the same
 * order compare equal and hash alike. The text of toString is built from a companion table of
 * strings, which the decode helpers fill once when the companion is first used.
 */
package com.jetbrains.toolbox

class ItemBundle(
    val info: Context,
    val entries: List<SettingsHolder>,
) {
    /**
     * Sums the size of each entry into a Long, so an empty list gives 0.
     */
    fun totalSize(): Long {
        var total = 0L
        entries.forEach {
            total += it.size
        }
        return total
    }
    
    override fun toString(): String {
        return "${strings[2]}$info${strings[1]}$entries"
    }
    
    override fun hashCode(): Int {
        var result = info.hashCode()
        // For an info hash of 2 and an entries hash of 5, this gives 31 * 2 + 5 = 67.
        result = 31 * result + entries.hashCode()
        return result
    }
    
    override fun equals(other: Any?): Boolean {
        // The same instance is always equal. Otherwise both fields must be equal, and null or any
        // other type gives false.
        if (this !== other) {
            if (other is ItemBundle) {
                if (info == other.info) {
                    if (entries == other.entries) {
                        return true
                    }
                }
            }
            return false
        }
        return true
    }
    
    companion object {
        // String table, stored in two parts that are decoded with different keys
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 8
            var offset = -1
            var key = 48
            var secondPart = false
            // Each pass decodes one chunk into the next slot. The char after a chunk gives the
            // next chunk's length. When one part runs out, the second part is loaded with its own
            // length and key, and the loop ends after that part.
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
                chunkLength = 30
                offset = -1
                key = 61
            }
            result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and is xored with the part's key.
                val mask = when (index % 7) {
                    0 -> 60
                    1 -> 6
                    2 -> 123
                    3 -> 108
                    4 -> 114
                    5 -> 39
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
