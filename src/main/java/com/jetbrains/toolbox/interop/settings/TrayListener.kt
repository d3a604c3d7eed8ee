package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.AppEvents
import com.jetbrains.toolbox.Point

/** The tray icon was clicked: its position on the screen goes to the window ([AppEvents.reportEvents]). */
internal class TrayListener(private val events: AppEvents) : (Int, Int) -> Unit {
    override fun invoke(x: Int, y: Int) {
        events.points.publish(Point(x, y))
    }
}
