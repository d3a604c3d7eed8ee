/*
 * Metadata lists are exposed through three fetchers, and all of them route to one checked reader.
 * Each fetcher passes that reader a key taken from a string table decoded once in the companion's
 * init.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Reads lists of strings stored under fixed keys of the given metadata.
 */
class RepositoryListProvider(private val metadata: ObjectNode) {

    fun fetchKeys(): List<String> {
        return fetchList(strings[3])
    }

    fun fetchNames(): List<String> {
        return fetchList(strings[2])
    }

    fun fetchEntries(): List<String> {
        return fetchList(strings[0])
    }

    /**
     * Reads the node under key and checks it twice: if it is not an array, and again if it is
     * empty, fail receives a message joining table text, the key and the serialized metadata.
     * Otherwise each element is mapped through optString.
     */
    private fun fetchList(key: String): List<String> {
        val values: JsonNode = metadata.get(key)
        if (!values.isArray) {
            fail(strings[6] + key + strings[4] + ObjectCodec.serialize(metadata))
        }
        if (values.asArray().isEmpty()) {
            fail(strings[8] + key + strings[1] + ObjectCodec.serialize(metadata))
        }
        return values.asArray().map { it.optString() }
    }

    companion object {
        private val strings: Array<String>

        init {
            @Suppress("UNCHECKED_CAST")
            val table = arrayOfNulls<String>(9) as Array<String>
            var count = 0
            // Two packed segments of length-prefixed entries, each decrypted with its own seed
            for ((packed, firstLength, seed) in listOf(Triple("", 19, 47), Triple("", 11, 62))) {
                var length = firstLength
                var start = 0
                while (true) {
                    table[count++] = packed.substring(start, start + length).toXorChars().decrypt(seed)
                    start += length
                    if (start >= packed.length) break
                    length = packed[start].toInt()
                    start++
                }
            }
            strings = table
        }

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            // Single-character entries are XORed with 0x54 before the position masks apply.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x54).toChar()
            }
            return chars
        }

        private fun CharArray.decrypt(seed: Int): String {
            for (index in indices) {
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 34
                    2 -> 122
                    3 -> 13
                    4 -> 36
                    5 -> 126
                    else -> 84
                }
                // With seed 47 at index 2 the mask is 122, so each char there is XORed with 47 xor
                // 122 = 85.
                this[index] = (this[index].toInt() xor (seed xor mask)).toChar()
            }
            return String(this).intern()
        }
    }
}
