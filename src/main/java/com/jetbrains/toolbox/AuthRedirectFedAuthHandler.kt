/*
 * Writes two fields into the given JSON node: it replaces one with the held authorization object
 * and sets the other to the conversations flag. Both field names come from a small string table
 * that the companion unpacks once, when the class is first initialised, so each call only does the
 * two writes.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class AuthRedirectFedAuthHandler(
    private val authData: ObjectNode,
    private val conversations: Boolean
) : (ObjectNode) -> Unit {

    override fun invoke(node: ObjectNode) {
        node.replace(KEYS[1], authData)
        node.put(KEYS[2], conversations)
    }

    private companion object {
        /**
         * The table is built once per class load, and invoke reads entries 1 and 2, so unpacking
         * must yield at least three parts.
         */
        private val KEYS: Array<String> = ArrayList<String>().also { unpack("", 3, 74, it) }.toTypedArray()

        // Splits a packed literal into length-prefixed parts and decodes each.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var index = 0
            while (true) {
                out.add(decrypt(key, mask(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) {
                    break
                }
                // Each part after the first is preceded by one character whose code gives that
                // part's length; the increment then steps past that character.
                length = packed[index].code
                index++
            }
        }

        // Flips the first char of a one-char literal before decoding.
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character parts get this extra flip before the rolling XOR.
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        // Decodes an encrypted literal with a rolling XOR key.
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 48
                    1 -> 98
                    2 -> 65
                    3 -> 59
                    4 -> 76
                    5 -> 13
                    else -> 6
                }
                // Each character is XORed with the key combined with a salt that repeats every
                // seven positions; for example, position 8 uses the same salt as position 1
                // because 8 % 7 = 1.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
