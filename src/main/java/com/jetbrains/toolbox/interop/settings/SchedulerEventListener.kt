package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.AppEvents
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.Signals

/** Tells the user how a sign-in went (whether it did, and the message) and has the window reload its state. */
internal class SchedulerEventListener(private val notifier: Notifier, private val events: AppEvents) : (Pair<Boolean, String>) -> Unit {
    override fun invoke(result: Pair<Boolean, String>) {
        if (result.first) notifier.showInfo(result.second) else notifier.showError(result.second)
        Signals.emit(events.reload)
    }
}
