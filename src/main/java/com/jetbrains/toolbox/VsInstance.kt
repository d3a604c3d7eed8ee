/*
 * Holds one detected installation with its path, major and minor version, short name, hive and
 * wave, compared by value. equals and hashCode both use all six fields. toString weaves the fields
 * between entries of a string table, which is decoded once in the companion from two masked
 * segments of length-prefixed entries.
 */
package com.jetbrains.toolbox

import java.io.File

internal class VsInstance(val path: File, private val vsVersion: Int, private val vsVersionMinor: Int, val shortName: String, val hive: String, val wave: Int) {
    override fun toString(): String {
        // Only the two version numbers stay private, yet they still appear in this text and in
        // equality.
        return "${strings[3]}$path${strings[1]}$vsVersion${strings[6]}$vsVersionMinor${strings[2]}$shortName${strings[8]}$hive${strings[0]}$wave"
    }

    override fun hashCode(): Int {
        // The usual 31-multiplier combination over the six fields that equals compares, so equal
        // instances always get equal hashes.
        var result = path.hashCode()
        result = 31 * result + vsVersion.hashCode()
        result = 31 * result + vsVersionMinor.hashCode()
        result = 31 * result + shortName.hashCode()
        result = 31 * result + hive.hashCode()
        result = 31 * result + wave.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class is final, so this is-check accepts only VsInstance objects, which keeps equals
        // symmetric.
        if (other !is VsInstance) return false

        // File.equals compares the abstract pathnames, not the directories on disk, so two
        // spellings of one folder count as different.
        if (path != other.path) return false
        if (vsVersion != other.vsVersion) return false
        if (vsVersionMinor != other.vsVersionMinor) return false
        if (shortName != other.shortName) return false
        if (hive != other.hive) return false
        if (wave != other.wave) return false

        return true
    }

    companion object {
        // String table, stored as two masked segments of length-prefixed entries and decoded on class load
        private val strings: Array<String> = run {
            // Nine entries: the first segment uses key 39 with a first length of 7, and the second
            // uses key 115 with a first length of 4.
            val table = arrayOfNulls<String>(9)
            var index = 0
            var data = ""
            var key = 39
            var chunk = 7
            var pos = -1
            var lastSegment = false
            while (true) {
                pos++
                table[index++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastSegment) break
                // After this one switch, running out of the second segment ends the loop.
                lastSegment = true
                data = ""
                key = 115
                chunk = 4
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character entries get this extra XOR.
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 112
                    1 -> 115
                    2 -> 13
                    3 -> 30
                    4 -> 36
                    5 -> 64
                    else -> 12
                }
                // The mask is chosen by the character's index modulo 7 and combined with key.
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
