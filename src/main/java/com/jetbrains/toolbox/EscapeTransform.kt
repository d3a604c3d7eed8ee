/*
 * Regex replacement callback: invoke hands the first capture group and the whole matched text to
 * lookupEnv and returns its result, so the pattern must have at least one capturing group.
 * paramLabel is decoded once, when the object initializes, through prepareChars and then
 * decodeChars with key 66.
 */
package com.jetbrains.toolbox

internal object EscapeTransform : (MatchResult) -> String {
    private val paramLabel: String = decodeChars(66, prepareChars(""))

    override fun invoke(match: MatchResult): String = lookupEnv(match.groupValues[1], match.value)

    // each character is XOR-ed with the key and a position-dependent mask
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The seven masks repeat by index % 7, so index 7 uses the same mask as index 0.
            val mask = when (index % 7) {
                0 -> 35
                1 -> 91
                2 -> 86
                3 -> 53
                4 -> 9
                5 -> 97
                else -> 51
            }
            chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x33).toChar()
        }
        return chars
    }
}
