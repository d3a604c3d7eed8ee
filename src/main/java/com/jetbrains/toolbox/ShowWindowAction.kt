package com.jetbrains.toolbox

/**
 * Sets the settings' window flag: the program's window is shown.
 */
internal object ShowWindowAction : (SettingsStore2) -> Unit {
    /** The key of the window flag in the settings. */
    const val KEY = "showWindow"

    override fun invoke(settings: SettingsStore2) {
        settings.root.put(KEY, true)
    }
}
