package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.AppInstallManager
import com.jetbrains.toolbox.AppRepository
import com.jetbrains.toolbox.SettingsFile
import com.jetbrains.toolbox.SnapshotService
import com.jetbrains.toolbox.UpdateTrigger

/**
 * The first load: the catalog bundled with the program, the installed tools, the first model and the tools'
 * start-up hooks; then the catalog from the feeds, when the settings let the program look for updates, and the model
 * built anew when that catalog changed.
 */
internal class InitialLoadTask(
    private val repository: AppRepository,
    private val installations: AppInstallManager,
    private val snapshots: SnapshotService,
    private val controller: AppController,
    private val settings: SettingsFile,
) : () -> Unit {
    override fun invoke() {
        repository.runInCache()
        installations.refresh()
        snapshots.refresh(UpdateTrigger.CACHE_EMPTY)
        controller.runStartupHooks()
        if (repository.refresh(settings.currentState().getServerConfig().isUpdateEnabled)) {
            snapshots.refresh(UpdateTrigger.REPOSITORY_CHANGED)
        }
    }
}
