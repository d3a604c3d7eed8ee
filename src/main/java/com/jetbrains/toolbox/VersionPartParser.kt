/*
 * Turns one part of a version string into a SettingValue: digits become a NumericVersionPart, and
 * any other text is matched case-insensitively against a lookup table and mapped to a
 * TextVersionPart. The table is built once by the companion object, which reads length-prefixed
 * chunks from two blobs and XOR-decodes each chunk into one entry.
 */
package com.jetbrains.toolbox

class VersionPartParser {
    fun parse(versionPart: String): SettingValue {
        // toIntOrNull accepts a leading sign, so "-1" takes the numeric path and never reaches the
        // table.
        val numeric = versionPart.toIntOrNull()
        if (numeric != null) {
            return NumericVersionPart(numeric)
        }

        // Branches are tried top to bottom, and the first match wins; text matching no branch maps
        // to strings[0].
        return when {
            versionPart.equals(strings[1], true) -> TextVersionPart(strings[8])
            versionPart.equals(strings[16], true) -> TextVersionPart(strings[2])
            versionPart.equals("", true) -> TextVersionPart(strings[5])
            versionPart.equals(strings[11], true) -> TextVersionPart(strings[15])
            versionPart.equals(strings[7], true) -> TextVersionPart(strings[14])
            versionPart.equals(strings[13], true) -> TextVersionPart(strings[12])
            versionPart.equals(strings[10], true) || versionPart.equals(strings[4], true) ||
                    versionPart.equals(strings[9], true) -> TextVersionPart(strings[3])
            else -> TextVersionPart(strings[0])
        }
    }

    private companion object {
        private val strings = decodeStrings()

        // Two encoded blobs of length-prefixed chunks; the first chunk of each blob is 7 chars long.
        private fun decodeStrings(): Array<String> {
            // Sized for 17 entries; indexing past that throws.
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var index = -1
            var key = 60
            var secondBlob = false
            while (true) {
                index++
                val chunk = data.substring(index, index + chunkLength)
                result[count++] = decode(key, toChars(chunk))
                index += chunkLength
                // After each chunk, the next character holds the following chunk's length;
                // reaching the end of the data closes the current blob.
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 7
                index = -1
                // The second blob uses key 93, the first uses 60.
                key = 93
                secondBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x54 before the shared decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 101
                    1 -> 47
                    2 -> 7
                    3 -> 12
                    4 -> 10
                    5 -> 126
                    else -> 84
                }
                // For example, with key 60 at position 0, the character is XORed with 60 xor 101 =
                // 89.
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
