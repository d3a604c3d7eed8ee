/*
 * Writes two fields from a BuildVersion into a Jackson ObjectNode: the VCS value as a string and
 * the version. The field names come from a string table that the companion object decodes once.
 * Every writer instance shares that table.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class PropertiesWriter(private val version: BuildVersion) : (ObjectNode) -> Unit {
    override operator fun invoke(node: ObjectNode) = writeProperties(node)

    /**
     * ObjectNode.put replaces any existing value under the same key. The keys are taken from
     * names[1] and names[0], in that order.
     */
    fun writeProperties(node: ObjectNode) {
        node.put(names[1], version.vcs.asString())
        node.put(names[0], version.version)
    }
    companion object {

        // Decodes the packed, length-prefixed string table.
        @Suppress("UNCHECKED_CAST")
        private val names: Array<String> = run {
            // The table has three slots. The unchecked cast at the end treats every slot as a
            // non-null String.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 10
            var index = -1
            // The first chunk is 10 chars long. After each chunk, index rests on a char whose code
            // gives the next chunk's length.
            while (true) {
                index++
                result[count++] = decrypt(64, decodeChars(packed.substring(index, index + chunkLength)))
                index += chunkLength
                // length is read once, which holds because packed is a val.
                if (index >= length) {
                    break
                }
                chunkLength = packed[index].code
            }
            result as Array<String>
        }

        /**
         * Only a one-character input has its first char XORed with 43. Longer inputs are returned
         * unchanged.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                val c = chars[0].toInt()
                chars[0] = (c xor 43).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with i combined with a value chosen by position modulo 7, so the
         * pattern repeats every seven chars. The result is interned, so equal strings share one
         * instance.
         */
        private fun decrypt(i: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val i2 = i
                val randMod7 = when (j % 7) {
                    0 -> 118
                    1 -> 3
                    2 -> 97
                    3 -> 23
                    4 -> 18
                    5 -> 79
                    else -> 43
                }
                val c = chars[j].toInt() xor (i2 xor randMod7)
                chars[j] = c.toChar()
            }
            val s2 = String(chars)
            return s2.intern()
        }
    }
}
