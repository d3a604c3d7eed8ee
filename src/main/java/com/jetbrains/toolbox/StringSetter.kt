/*
 * Wraps one string as a function over SettingsStore2; invoking it passes the string to
 * setDownloadDir. The companion decodes a label string once, at class load, through decodeChars
 * and then decodeString.
 */
package com.jetbrains.toolbox

internal class StringSetter(val text: String) : (SettingsStore2) -> Unit {
    companion object {
        private val parameterNameLabel: String =
            decodeString(27, decodeChars(""))

        private fun decodeChars(
            org: String,
        ): CharArray {
            val sa = org.toCharArray()
            // Only a one-character array has its character XORed with 120.
            if ((sa.size) < 2) {
                sa[0] = (sa[0].code.xor(120).toChar())
            }
            return sa
        }

        // XORs each character with the key combined with a position-dependent mask
        private fun decodeString(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                // For example, at position 5 the mask is 126, so each character is XORed with 27
                // xor 126 = 101.
                val mask = when (pos % 7) { 0 -> 8; 1 -> 6; 2 -> 51; 3 -> 37; 4 -> 43; 5 -> 126; else -> 120 }
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The text is passed on exactly as it was given at construction.
     */
    override fun invoke(settings: SettingsStore2) {
        settings.setDownloadDir(this.text)
    }

}
