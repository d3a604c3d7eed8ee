/*
 * Regex replacement callback: invoke passes the first capture group and the full match to
 * lookupEnv and returns its result, so the pattern needs a capturing group. paramLabel is decoded
 * once, at object initialization, through prepareChars and decodeChars with key 96.
 */
package com.jetbrains.toolbox

internal object UnescapeTransform : (MatchResult) -> String {
    private val paramLabel: String = decodeChars(96, prepareChars(""))

    override fun invoke(match: MatchResult): String = lookupEnv(match.groupValues[1], match.value)

    // each character is XOR-ed with the key and a position-dependent mask
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 71
                1 -> 35
                2 -> 104
                3 -> 53
                4 -> 58
                5 -> 3
                else -> 78
            }
            chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A single-character input gets an extra XOR with 0x4e, so its character ends up XOR-ed
        // with 96, 71 and 0x4e in total.
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x4e).toChar()
        }
        return chars
    }
}
