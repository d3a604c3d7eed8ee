/*
 * Holds one ZoneId, built once from a string decoded with the same scheme: key 77, position-cycled
 * masks, and an extra XOR for single-char input. ZoneId.of throws if the decoded text is not a
 * valid zone id, which fails initialization of the object.
 */
package com.jetbrains.toolbox

import java.time.ZoneId

object SystemZone {
    val zone: ZoneId = ZoneId.of(decode(77, prepare("")))

    private fun prepare(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xb).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 76
                1 -> 73
                2 -> 63
                3 -> 63
                4 -> 79
                5 -> 39
                else -> 11
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
