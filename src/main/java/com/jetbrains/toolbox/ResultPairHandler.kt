/*
 * Takes a pair of a ProductInfo and a Jackson ObjectNode and stores one object under the first
 * table entry. In that object, the second entry maps to the product's withSignature() result and
 * the fourth entry maps to the node. The four-entry table comes from two encoded strings decoded
 * in turn when the class initialises. The first string uses seed 58 with a starting length of 27,
 * and the second uses seed 108 with a starting length of 36. invoke only forwards to
 * onResultReceived.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.jvm.internal.Lambda

internal class ResultPairHandler(private val dispatcher: CommandDispatcher) :
    Lambda<Unit>(1), Function1<Pair<ProductInfo, ObjectNode>, Unit> {
    override fun invoke(result: Pair<ProductInfo, ObjectNode>) {
        this.onResultReceived(result)
    }

    fun onResultReceived(result: Pair<ProductInfo, ObjectNode>) {
        // The pair is split with component1 and component2, and the node goes into createObject
        // with no change made here.
        val product = result.component1()
        val value = result.component2()
        this.dispatcher.storeSetting(strings[0], createObject(strings[1] to product.withSignature(), strings[3] to value))
    }

    companion object {
        private val strings: Array<String>

        // Builds the string table from its two encoded parts.
        init {
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            // The first entry of the first string is 27 characters long; each later length is the
            // code of the character after the previous entry.
            var chunk = 27
            var pos = -1
            var seed = 58
            // When the first string runs out, this flag is false, so the loop switches strings
            // once; when the second string runs out, the flag is true and the loop ends.
            var secondPart = false
            while (true) {
                pos++
                decoded[count++] = decode(seed, decodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                // Characters are left in the current string, so the entry length is read at pos
                // and the loop goes on without switching.
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // This resets the position, length and seed for the second string, while count
                // keeps filling decoded from where it stopped.
                data = ""
                length = data.length
                chunk = 36
                pos = -1
                seed = 108
                secondPart = true
            }
            strings = decoded as Array<String>
        }

        /**
         * A one-character entry is XORed with a fixed mask before decode; longer entries are left
         * as they are.
         */
        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        /**
         * The mask at each index is seed xor the key for index mod 7; interning makes equal
         * results share one pooled instance.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 66
                    1 -> 88
                    2 -> 60
                    3 -> 40
                    4 -> 108
                    5 -> 121
                    else -> 35
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
