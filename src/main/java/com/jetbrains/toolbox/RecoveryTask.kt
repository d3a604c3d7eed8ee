package com.jetbrains.toolbox

/**
 * Points the tools location of the settings back at the directory the tools are still in, after moving them
 * elsewhere failed.
 */
internal class RecoveryTask(private val cacheManager: CacheManager) : (SettingsStore2) -> Unit {
    override fun invoke(p1: SettingsStore2) {
        p1.setDownloadDir(cacheManager.cacheDir.absolutePath)
    }
}
