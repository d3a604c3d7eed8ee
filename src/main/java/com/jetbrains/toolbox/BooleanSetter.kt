/*
 * Wraps one boolean as a function over SettingsStore2 so the setting can be held and applied
 * later. Invoking it passes that boolean to setBetaEnabled. The companion builds a label string
 * once at class load through decodeChars and then decodeString.
 */
package com.jetbrains.toolbox

internal class BooleanSetter(val flag: Boolean) : (SettingsStore2) -> Unit {
    companion object {
        private val parameterNameLabel: String =
            decodeString(42, decodeChars(""))

        private fun decodeChars(
            org: String,
        ): CharArray {
            val sa = org.toCharArray()
            // Only a one-character array has its character XORed with 38; longer arrays are
            // returned unchanged.
            if ((sa.size) < 2) {
                sa[0] = (sa[0].code.xor(38).toChar())
            }
            return sa
        }

        // XORs each character with the key combined with a position-dependent mask
        private fun decodeString(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                // For example, at position 8, 8 % 7 is 1, so the mask is 70 and each character is
                // XORed with 42 xor 70 = 108.
                val mask = when (pos % 7) { 0 -> 69; 1 -> 70; 2 -> 69; 3 -> 8; 4 -> 60; 5 -> 124; else -> 38 }
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(settings: SettingsStore2) {
        settings.setBetaEnabled(this.flag)
    }

}
