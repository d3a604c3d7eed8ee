package com.jetbrains.toolbox

/**
 * Clears the settings' window flag ([ShowWindowAction.KEY]): the program's window is kept hidden.
 */
internal object HideWindowAction : (SettingsStore2) -> Unit {
    override fun invoke(settings: SettingsStore2) {
        settings.root.put(ShowWindowAction.KEY, false)
    }
}
