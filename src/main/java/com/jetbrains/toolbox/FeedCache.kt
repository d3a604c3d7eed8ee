package com.jetbrains.toolbox

/**
 * Finds the installations of the catalog's ([config]) tools that this program did not make ([ProviderSelector]):
 * on Windows, those the registry names ([VisualStudioSettingsScanner]).
 */
class FeedCache(private val config: AppConfig) : ProviderSelector {
    override fun findItems(): List<Context> =
        if (PlatformInfo2.isWindows) VisualStudioSettingsScanner().scanEntries(config.products) else emptyList()
}
