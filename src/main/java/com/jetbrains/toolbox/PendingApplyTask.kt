/*
 * Runs one reporting pass while holding the reporter's queue lock. The pass checks for updates,
 * builds a report, and then sends it remotely or clears the log file.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock

class PendingApplyTask(private val holder: ReporterHolder) : () -> Unit {
    override operator fun invoke() = applyPending()

    fun applyPending() {
        // Holding the lock keeps the check, build and send-or-clear steps together relative to
        // other holders of queueLock.
        holder.reporter.queueLock.withLock {
            holder.reporter.checkForUpdates()
            val record = holder.reporter.buildReport()
            // A null record means nothing is done. A record is sent only if an update is available
            // and reporting is enabled; otherwise the log file is cleared.
            if (null != record) {
                if (holder.reporter.updateAvailable && holder.reporter.enabled) {
                    holder.reporter.sendRecordRemote(record)
                } else {
                    holder.reporter.clearLogFile()
                }
            }
        }
    }
}
