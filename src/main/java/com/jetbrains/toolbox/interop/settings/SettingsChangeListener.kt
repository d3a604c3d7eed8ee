package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.UpdateTrigger
import com.jetbrains.toolbox.AppInstallManager
import com.jetbrains.toolbox.CacheManager
import com.jetbrains.toolbox.SettingsFile
import com.jetbrains.toolbox.InstallerBase
import com.jetbrains.toolbox.SettingsStore2
import com.jetbrains.toolbox.UsageTracker

internal class SettingsChangeListener(private val session: InstallerBase,
                                      private val request: SettingsFile,
                                      private val comparator: UsageTracker,
                                      private val notifier: CacheManager,
                                      private val target: AppInstallManager,
                                      private val listener: AppController) : (Pair<SettingsStore2, SettingsStore2>) -> Unit {

    override fun invoke(p1: Pair<SettingsStore2, SettingsStore2>) {
        val (sessionSettings, requestSettings) = p1
        session.applyRequest(request)
        comparator.reportPair(requestSettings, sessionSettings)
        notifier.relocate(request, target)
        if (sessionSettings.getLogPath() != requestSettings.getLogPath() || sessionSettings.extensions != requestSettings.extensions || sessionSettings.isUpdatePending != requestSettings.isUpdatePending) {
            listener.fireEvent(UpdateTrigger.CONFIG_CHANGED)
        }
        if (sessionSettings.isAutoCheck() != requestSettings.isAutoCheck()) {
            session.applyUpdate(requestSettings.isAutoCheck())
        }
        if (requestSettings.getLaunchCount() != sessionSettings.getLaunchCount()
            && requestSettings.getLaunchCount() == 1) {
            listener.removeOldBuilds(true)
        }
    }
}
