package com.jetbrains.toolbox

import kotlin.concurrent.withLock

private class PendingApplyTask(private val holder: ReporterHolder) : () -> Unit {
    override operator fun invoke() = applyPending()

    fun applyPending() {
        DiagnosticsReporter.getQueueLock(holder.reporter).withLock {
            DiagnosticsReporter.checkForUpdatesOf(holder.reporter)
            val record = DiagnosticsReporter.buildReportOf(holder.reporter)
            if (null != record) {
                if (DiagnosticsReporter.isUpdateAvailable(holder.reporter) && DiagnosticsReporter.isEnabled(holder.reporter)) {
                    DiagnosticsReporter.sendRecordOf(holder.reporter, record)
                } else {
                    DiagnosticsReporter.clearLogFileOf(holder.reporter)
                }
            }
        }
    }
}
