package com.jetbrains.toolbox

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Digests are compared with the feed's hex text, so every byte must give exactly two digits. */
class HexByteFormatterTest {
    @Test
    fun `a byte gives two hex digits, padded and unsigned`() {
        assertEquals("0A", HexByteFormatter(0x0A).toString())
        assertEquals("FF", HexByteFormatter(-1).toString())
    }
}
