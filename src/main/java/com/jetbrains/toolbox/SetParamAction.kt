/*
 * Sets a JSON text field to the captured value on the ObjectNode that cacheSyncer.getOrCreateNode
 * returns for the given node; the field name is entry 1 of a two-entry companion string table. The
 * table is built once, when the companion initializes, by cutting a source string into
 * length-prefixed slices and transforming each with prepare and decode.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

internal class SetParamAction(private val cacheSyncer: CacheSyncer, private val value: String) : (ObjectNode) -> Unit {
    override fun invoke(node: ObjectNode) {
        applyTo(node)
    }

    fun applyTo(node: ObjectNode) {
        // replace adds the field or overwrites an existing one; the previous node it returns is
        // discarded, and entry 0 of the table is never read.
        cacheSyncer.getOrCreateNode(node).replace(strings[1], TextNode.valueOf(value))
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table.
        init {
            @Suppress("UNCHECKED_CAST")
            val decoded = arrayOfNulls<String>(2) as Array<String>
            var index = 0
            val source = ""
            val length = source.length
            var chunk = 4
            var pos = -1
            // Skips one char, takes chunk chars starting with a length of 4, then reads the
            // following char as the next length; the loop stops once pos reaches the end.
            while (true) {
                pos++
                decoded[index++] = decode(87, prepare(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = source[pos].code
            }
            strings = decoded
        }

        /**
         * Only one-char slices are XORed with 0x40 before decoding.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        /**
         * XORs each char with 87 xor a key chosen by position mod 7, then interns the string.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val key = when (pos % 7) {
                    0 -> 51
                    1 -> 17
                    2 -> 99
                    3 -> 98
                    4 -> 41
                    5 -> 121
                    else -> 64
                }
                chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
