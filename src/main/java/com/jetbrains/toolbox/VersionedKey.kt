/*
 * An immutable value type that combines a string key, a numeric version and a ChecksumSource.
 * Equality and hashing cover all three fields, so it works as a map or set key in which the same
 * key at another version or from another source stays distinct. toString interleaves the fields
 * with labels taken from a five-entry string table unpacked in the companion's init.
 */
package com.jetbrains.toolbox

class VersionedKey(val key: String, val version: Long, val source: ChecksumSource) {
    override fun toString(): String =
            strings[2] + key + strings[1] + version + strings[4] + source + ""

    override fun hashCode(): Int {
        var result = key.hashCode()
        // Each step multiplies by 31 before adding the next field's hash. The version uses
        // Long.hashCode, which folds the high and low 32 bits together.
        result = result * 31 + version.hashCode()
        result = result * 31 + source.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean = this === other || other is VersionedKey && key == other.key && version == other.version && source == other.source

    companion object {
        // Scrambled string table, unpacked once when the class is loaded
        private val strings: Array<String>

        init {
            val table = arrayOfNulls<String>(5)
            val index = unpack(table, 0, "", '\u000b', 111)
            // The second call writes after the slots the first one filled and uses its own key for
            // its segments.
            unpack(table, index, "", '\t', 7)
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun unpack(table: Array<String?>, start: Int, packed: String, firstLength: Char, key: Int): Int {
            var index = start
            var length = firstLength.code
            var pos = 0
            while (true) {
                table[index++] = decode(key, toChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
                pos++
            }
            return index
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x50).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 71
                    2 -> 105
                    3 -> 48
                    4 -> 77
                    5 -> 79
                    else -> 80
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
