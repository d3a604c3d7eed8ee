/*
 * Sets a JSON text field to the captured value on the ObjectNode that cacheSyncer.getOrCreateNode
 * returns for the given node; the field name is entry 0 of a two-entry companion string table. The
 * table is filled once, when the companion initializes, by slicing a source string into
 * length-prefixed pieces and running each through prepare and decode.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

internal class SetHeaderAction(private val cacheSyncer: CacheSyncer, private val value: String) : (ObjectNode) -> Unit {
    override fun invoke(node: ObjectNode) {
        applyTo(node)
    }

    fun applyTo(node: ObjectNode) {
        // ObjectNode.replace adds the field, or overwrites an existing one; the previous value it
        // returns is ignored.
        cacheSyncer.getOrCreateNode(node).replace(strings[0], TextNode.valueOf(value))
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
            // Skips one char, takes chunk chars starting with a length of 4, then reads the next
            // length from the char after the slice, until pos reaches the end.
            while (true) {
                pos++
                decoded[index++] = decode(88, prepare(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = source[pos].code
            }
            strings = decoded
        }

        /**
         * Only one-char slices get the extra XOR with 0x69.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with 88 xor a key cycling over position mod 7; the result is
         * interned.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val key = when (pos % 7) {
                    0 -> 83
                    1 -> 16
                    2 -> 82
                    3 -> 97
                    4 -> 92
                    5 -> 34
                    else -> 105
                }
                chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
