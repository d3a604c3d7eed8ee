package com.jetbrains.toolbox

import java.util.TimerTask

/** Sends the collected usage events, every hour while statistics are on. */
class HourlyReportTask(override val reporter: DiagnosticsReporter) : TimerTask(), ReporterHolder {
    override fun run() = PendingApplyTask(this)()
}
