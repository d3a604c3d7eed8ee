/*
 * Pairs a target location with an icon path and compares, hashes and prints by both fields.
 * toString reads slots 1 and 2 of a four-slot table, which the companion fills when it is first
 * initialized by chaining two unpack calls with different keys.
 */
package com.jetbrains.toolbox

class LauncherShortcut(val targetLocation: String, val iconFilePath: String) {

    override fun toString() : String {
        return buildString {
            append(strings[1]).append(targetLocation).append(strings[2]).append(iconFilePath).append("")
        }
    }

    override fun hashCode(): Int {
        var result = targetLocation.hashCode()
        result = 31 * result + iconFilePath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The is check also rejects null, so equals(null) returns false.
        if (other !is LauncherShortcut) return false

        if (targetLocation != other.targetLocation) return false
        if (iconFilePath != other.iconFilePath) return false

        return true
    }


    companion object {
    private val strings: Array<String?> = arrayOfNulls<String>(4).also {
        // Passing the returned index as start makes the second block fill the slots after the
        // first, all within the four-slot array.
        val next = unpack("", 12, 95, it, 0)
        unpack("", 15, 102, it, next)
    }

    // Decodes one encoded block: every chunk after the first is preceded by a char holding its length
    private fun unpack(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var position = -1
        while (true) {
            position++
            target[count++] = decode(key, mask(data.substring(position, position + length)))
            position += length
            if (position >= data.length) return count
            // The char that follows a chunk holds the next chunk's length, so a chunk can be at
            // most 65535 chars long.
            length = data[position].code
        }
    }

    private fun mask(value: String): CharArray {
        val chars = value.toCharArray()
        // Only single-char chunks get this extra XOR; longer chunks reach decode unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mix = when (i % 7) {
                0 -> 29
                1 -> 98
                2 -> 25
                3 -> 33
                4 -> 56
                5 -> 120
                else -> 47
            }
            chars[i] = (chars[i].code xor (key xor mix)).toChar()
        }
        // Interning makes each decoded entry share the JVM's canonical instance of an equal
        // string.
        return String(chars).intern()
    }

}

}
