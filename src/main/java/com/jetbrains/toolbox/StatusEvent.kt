package com.jetbrains.toolbox

/**
 * Stores in the settings whether the user agreed, and to which version of the agreement.
 */
class StatusEvent(private val enabled: Boolean, private val version: String) : (SettingsStore2) -> Unit {
    override fun invoke(settings: SettingsStore2) {
        settings.setEnabledKey(enabled, version)
    }
}
