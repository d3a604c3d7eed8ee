/*
 * Holds five bundle strings with value semantics: equals and hashCode cover all five fields, so
 * equal inputs give equal, same-hash objects. toString interleaves the fields with a ten-slot
 * string table that the companion fills once on initialization, through two unpack calls that each
 * pass every chunk through mask and then decode.
 */
package com.jetbrains.toolbox

class BundleInfo(
        val bundleName: String,
        val bundleIdentifier: String,
        val version: String,
        val targetLocation: String,
        val iconFilePath: String) {

    override fun toString() : String {
        return buildString {
            // Slots are read in the order 5, 6, 7, 9, 8, so the text before targetLocation comes
            // from slot 9 and the text before iconFilePath from slot 8.
            append(strings[5]).append(bundleName).append(strings[6]).append(bundleIdentifier).append(strings[7]).append(version).append(strings[9]).append(targetLocation)
                    .append(strings[8]).append(iconFilePath).append("")

        }
    }

    override fun hashCode(): Int {
        // Folds the fields in order with multiplier 31; Int overflow wraps silently, and
        // reordering the fields would change every hash.
        var result = bundleName.hashCode()
        result = 31 * result + bundleIdentifier.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + targetLocation.hashCode()
        result = 31 * result + iconFilePath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BundleInfo) return false

        if (bundleName != other.bundleName) return false
        if (bundleIdentifier != other.bundleIdentifier) return false
        if (version != other.version) return false
        if (targetLocation != other.targetLocation) return false
        if (iconFilePath != other.iconFilePath) return false

        return true
    }


    companion object {
    private val strings: Array<String?> = arrayOfNulls<String>(10).also {
        // The returned count is the first unfilled slot, so the second block continues there
        // instead of overwriting slot 0.
        val next = unpack("", 12, 87, it, 0)
        unpack("", 15, 40, it, next)
    }

    // Decodes one encoded block: every chunk after the first is preceded by a char holding its length
    private fun unpack(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk and
        // afterwards steps past each length char.
        var position = -1
        while (true) {
            position++
            target[count++] = decode(key, mask(data.substring(position, position + length)))
            position += length
            if (position >= data.length) return count
            length = data[position].code
        }
    }

    private fun mask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x63).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mix cycles every 7 chars: for example i = 9 gives 9 % 7 = 2, so that char is
            // XORed with key xor 91.
            val mix = when (i % 7) {
                0 -> 21
                1 -> 7
                2 -> 91
                3 -> 46
                4 -> 48
                5 -> 68
                else -> 99
            }
            chars[i] = (chars[i].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }

}

}
