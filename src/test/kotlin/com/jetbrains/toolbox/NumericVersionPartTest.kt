package com.jetbrains.toolbox

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The order of version parts that version comparison rests on: numbers by value, words as text, words first. */
class NumericVersionPartTest {
    @Test
    fun `numbers compare by value, not as text`() {
        assertTrue(NumericVersionPart(2) < NumericVersionPart(10))
        assertEquals(0, NumericVersionPart(7).compareTo(NumericVersionPart(7)))
    }

    @Test
    fun `a word sorts before any number, words sort as text`() {
        val parts: List<SettingValue> = listOf(NumericVersionPart(10), TextVersionPart("rc"), NumericVersionPart(2), TextVersionPart("beta"))
        assertEquals(listOf("beta", "rc", "2", "10"), parts.sorted().map { it.toString() })
    }
}
