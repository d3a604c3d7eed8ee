package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.AppEvents
import com.jetbrains.toolbox.Signals

/** The tray icon or its menu entry was picked: the window is to be shown. */
internal class TrayListener(private val events: AppEvents) : () -> Unit {
    override fun invoke() {
        Signals.emit(events.show)
    }
}
