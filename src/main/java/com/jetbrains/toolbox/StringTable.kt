/*
 * Builds, on first access, a map of seven string pairs decoded from two packed segments into a
 * 14-entry array. Pairs are formed by fixed indexes, and every one of the 14 slots is used exactly
 * once, either as a key or as a value.
 */
package com.jetbrains.toolbox

internal object StringTable {

    /**
     * mapOf keeps the insertion order of the pairs; if two keys decoded equal, only the later pair
     * would remain.
     */
    val decodedMap: Map<String, String> = buildDecodedMap()

    // Decodes two packed segments into one table; each entry is prefixed by its length.
    private fun buildDecodedMap(): Map<String, String> {
        val array = arrayOfNulls<String>(14)
        var index = 0

        var s = ""
        var l = s.length
        // Entries in the first segment start with a length of three, and those in the second
        // segment start with four.
        var c = 3.toChar()

        var j = -1
        while (true) {
            val text = s.substring(++j, j + c.code).toXorChars()

            val tmp = index++

            array[tmp] = decodeString(0x68, text)

            j += c.code

            if (j >= l) {
                break
            }

            c = s[j]
        }

        s = ""
        l = s.length
        c = 4.toChar()

        j = -1

        while (true) {
            val text = s.substring(++j, j + c.code).toXorChars()

            val tmp = index++

            array[tmp] = decodeString(0x73, text)

            j += c.code

            if (j >= l) {
                break
            }

            c = s[j]
        }

        // Each !! throws if its slot stayed null, so both segments together must fill all 14
        // slots.
        return mapOf(array[9]!! to array[1]!!,
                     array[0]!! to array[11]!!,
                     array[8]!! to array[5]!!,
                     array[13]!! to array[3]!!,
                     array[12]!! to array[6]!!,
                     array[7]!! to array[2]!!,
                     array[10]!! to array[4]!!)
    }

    private fun String.toXorChars(): CharArray {
        val text = this
        return text.toCharArray().apply {
            if (size < 2) {
                // Only a one-character entry is XORed with 0x30 here.
                this[0] = (this[0].code xor 0x30).toChar()
            }
        }
    }

    private fun decodeString(seed: Int, text: CharArray): String {
        val iterator = text.indices.iterator()
        while (iterator.hasNext()) {
            val i = iterator.next()
            val c = text[i]
            // For example at position 3 with seed 0x68 the character is XORed with 0x68 xor 49 =
            // 89.
            val k = when (i % 7) {
                0 -> 11
                1 -> 2
                2 -> 110
                3 -> 49
                4 -> 82
                5 -> 111
                else -> 48
            }
            text[i] = (c.code xor (seed xor k)).toChar()
        }
        return String(text).intern()
    }
}
