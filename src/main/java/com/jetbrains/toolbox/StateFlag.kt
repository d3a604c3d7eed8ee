package com.jetbrains.toolbox

/** A process-wide state word: [value] reads it, [update] replaces it. */
object StateFlag {
    @Volatile
    private var state = 0

    fun value(): Int = state

    fun update(value: Int) {
        state = value
    }
}
