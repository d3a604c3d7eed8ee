package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.UsageTracker

/** When the program closes, reports the tools' updates of the current model and writes out the usage log. */
internal class ShutdownListener(private val controller: AppController, private val statistics: UsageTracker) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        statistics.submitMetrics(controller.modelProvider.current().trackers)
        statistics.setActive(false)
    }
}
