package com.jetbrains.toolbox

/** Sends the usage events collected before a new session starts. */
class SessionReportTask(override val reporter: DiagnosticsReporter) : ReporterHolder, () -> Unit {
    override fun invoke() = PendingApplyTask(this)()
}
