/*
 * Formats a byte as exactly two uppercase hex digits.
 */
package com.jetbrains.toolbox

internal object HexByteFormatter: Function1<Byte, CharSequence> {

    override fun invoke(value: Byte): CharSequence {
        return toHex(value)
    }

    fun toHex(b: Byte): CharSequence {
        // Masking with 0xff turns -1 into 255, giving FF, and values below 16 get a leading zero.
        val hex = Integer.toHexString(b.toInt().and(0xff)).uppercase()

        return if (hex.length == 2)
            hex
        else
            "0" + hex
    }
}
