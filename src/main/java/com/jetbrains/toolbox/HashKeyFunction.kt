/*
 * Turns one fixed text into a string key by hashing its UTF-8 bytes with a MessageDigest algorithm
 * and putting a prefix before the hex digest. The algorithm name and the prefix come from a string
 * table that the companion object fills once. KeyDecodeCache creates one instance per text and
 * passes it to computeIfAbsent, so apply runs only for a text that has no stored key yet.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class HashKeyFunction : Function<String, String> {
    companion object {
        private val strings: Array<String> = ArrayList<String>(5).also {
            unpack("", 2, 56, it)
            unpack("", 11, 55, it)
        }.toTypedArray()

        private fun xorDecode(key: Int, text: CharArray): String {
            for (i in text.indices) {
                // The mask repeats every seven positions. For example, index 8 uses slot 1, so
                // with key 56 that char is XORed with 56 xor 111 = 87.
                val p = i % 7
                val pk = when (p) {
                    0 -> 13
                    1 -> 111
                    2 -> 95
                    3 -> 34
                    4 -> 32
                    5 -> 118
                    else -> 90
                }
                val k = key xor pk
                text[i] = (text[i].code xor k).toChar()
            }
            return String(text).intern()
        }

        private fun s(text: String, key: Int): String {
            val chars = text.toCharArray()

            if (chars.size < 2) chars[0] = (chars[0].code xor 90).toChar()
            return xorDecode(key, chars)
        }

        // The blob holds length-prefixed chunks; each chunk is decoded into one string.
        private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var start = 0
            var length = firstLength
            while (true) {
                into.add(s(blob.substring(start, start + length), key))
                start += length
                if (start >= blob.length) return
                length = blob[start].code
                start++
            }
        }
    }

    private val prefix: String

    constructor(prefix: String) {
        this.prefix = prefix
    }

    // Hashes the text given at construction; the map key argument itself is not read.
    override fun apply(key: String): String {
        // Each call creates its own digest object, so concurrent calls share no MessageDigest
        // state.
        val md = MessageDigest.getInstance(strings[2])
        val digest = md.digest(prefix.toByteArray(Charsets.UTF_8))
        return strings[3] + digest.toHexString()
    }
}
