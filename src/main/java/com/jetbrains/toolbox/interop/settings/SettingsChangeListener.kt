/*
 * Reacts to a settings change given as a (previous, current) pair of SettingsStore2 snapshots.
 * Every call first reapplies the settings file through the installer, reports both snapshots to
 * usage tracking and relocates the cache. It then runs follow-up actions only for the fields that
 * differ between the two snapshots.
 */
package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.UpdateTrigger
import com.jetbrains.toolbox.AppInstallManager
import com.jetbrains.toolbox.CacheManager
import com.jetbrains.toolbox.SettingsFile
import com.jetbrains.toolbox.InstallerBase
import com.jetbrains.toolbox.SettingsStore2
import com.jetbrains.toolbox.UsageTracker

internal class SettingsChangeListener(private val installer: InstallerBase,
                                      private val settings: SettingsFile,
                                      private val statistics: UsageTracker,
                                      private val cacheManager: CacheManager,
                                      private val installations: AppInstallManager,
                                      private val controller: AppController) : (Pair<SettingsStore2, SettingsStore2>) -> Unit {

    override fun invoke(change: Pair<SettingsStore2, SettingsStore2>) {
        val (previous, current) = change
        installer.applyRequest(settings)
        statistics.reportPair(current, previous)
        cacheManager.relocate(settings, installations)
        // A change to the log path, the extensions or the pending-update flag fires one
        // CONFIG_CHANGED event, even when several of them change together.
        if (previous.getLogPath() != current.getLogPath() || previous.extensions != current.extensions || previous.isUpdatePending != current.isUpdatePending) {
            controller.fireEvent(UpdateTrigger.CONFIG_CHANGED)
        }
        if (previous.isAutoCheck() != current.isAutoCheck()) {
            installer.applyUpdate(current.isAutoCheck())
        }
        // Runs only on the step to exactly one launch, such as 0 to 1. A step from 1 to 2, or a
        // count that stays at 1, does not remove old builds.
        if (current.getLaunchCount() != previous.getLaunchCount()
            && current.getLaunchCount() == 1) {
            controller.removeOldBuilds(true)
        }
    }
}
