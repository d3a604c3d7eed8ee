/*
 * Immutable holder for four strings that describe one instance. Both equals and hashCode cover all
 * four fields, so equal objects always hash alike. Its toString interleaves the fields with label
 * strings from a table that is decoded when the companion object loads.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(instanceId: String, displayName: String, version: String, installPath: String) {
    val instanceId: String
    val displayName: String
    val version: String
    val installPath: String

    init {
        this.instanceId = instanceId
        this.displayName = displayName
        this.version = version
        this.installPath = installPath
    }

    override fun toString(): String {
        // The labels are entries 4, 1, 3 and 7 of the decoded table, placed in that order before
        // instanceId, displayName, version and installPath.
        return "${strings[4]}$instanceId${strings[1]}$displayName${strings[3]}$version${strings[7]}$installPath"
    }

    override fun hashCode(): Int {
        // Combines as ((h(instanceId) * 31 + h(displayName)) * 31 + h(version)) * 31 +
        // h(installPath), and Int overflow wraps silently; field order matters, so swapping two
        // field values usually changes the hash.
        var result: Int = instanceId.hashCode()
        result = result * 31 + displayName.hashCode()
        result = result * 31 + version.hashCode()
        result = result * 31 + installPath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else {
            val isEqual: Boolean
            if (other is VisualStudio2017Instance) {
                // String == compares contents, so two distinct objects that hold the same four
                // values are equal.
                isEqual = instanceId == other.instanceId && displayName == other.displayName
                    && version == other.version
                    && installPath == other.installPath
            } else {
                isEqual = false
            }

            return isEqual
        }
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Unpacks the obfuscated string table: two packed blocks with their own keys.
        private fun decodeTable(): Array<String> {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var packed = ""
            var length = packed.length
            var pieceLength = 10
            var position = -1
            var key = 65
            var secondPart = false
            while (true) {
                position++
                result[count++] = decode(key, toChars(packed.substring(position, position + pieceLength)))
                position += pieceLength
                if (position < length) {
                    pieceLength = packed[position].code
                } else if (!secondPart) {
                    packed = ""
                    length = packed.length
                    pieceLength = 11
                    position = -1
                    key = 6
                    secondPart = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 56
                    1 -> 43
                    2 -> 1
                    3 -> 64
                    4 -> 64
                    5 -> 36
                    else -> 25
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
