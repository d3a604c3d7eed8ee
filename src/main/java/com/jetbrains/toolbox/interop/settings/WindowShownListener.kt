package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.UsageTracker

/** The window has been shown: a usage session starts. */
internal class WindowShownListener(private val statistics: UsageTracker) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        statistics.setActive(true)
    }
}
