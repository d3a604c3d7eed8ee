package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.AppEvents
import com.jetbrains.toolbox.Signals

/** The tray menu's entry was picked: the window is to be shown. */
internal class EventsMenuListener(private val events: AppEvents) : () -> Unit {
    override fun invoke() {
        Signals.emit(events.show)
    }
}
