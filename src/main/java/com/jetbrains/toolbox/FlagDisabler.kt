package com.jetbrains.toolbox

/** The settings update of the link that turns the update checks off. */
internal object FlagDisabler : (SettingsStore2) -> Unit {
    override fun invoke(settings: SettingsStore2) {
        settings.setUpdateEnabled(false)
    }
}
