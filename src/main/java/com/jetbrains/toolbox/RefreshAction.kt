/*
 * Sends a reload request through the dispatcher each time its Unit callback fires; invoke only
 * delegates to onRefresh. The companion also decodes a single label string when the class
 * initialises. It uses the same per-character XOR scheme as the other handlers, but without a
 * length-prefixed table.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class RefreshAction(private val dispatcher: CommandDispatcher) :
    Lambda<Unit>(1), Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        this.onRefresh(unit)
    }

    fun onRefresh(unit: Unit) {
        this.dispatcher.sendReloadState()
    }

    companion object {
        /**
         * One encoded string is decoded directly with seed 42, so no slicing loop is needed.
         */
        private val label: String = decode(42, decodeChars(""))

        /**
         * A single-character input gets an extra XOR with a fixed mask first.
         */
        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with seed xor a key that cycles every seven positions.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 3
                    1 -> 55
                    2 -> 60
                    3 -> 9
                    4 -> 25
                    5 -> 108
                    else -> 121
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
