package com.jetbrains.toolbox

/**
 * Points the tools location of the settings back at the directory the tools are still in, after moving them
 * elsewhere failed.
 */
internal class RecoveryTask(private val cacheManager: CacheManager) : (SettingsStore2) -> Unit {
    override fun invoke(settings: SettingsStore2) {
        settings.setDownloadDir(cacheManager.cacheDir.absolutePath)
    }
}
