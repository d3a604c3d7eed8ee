package com.jetbrains.toolbox

/** The settings update of the link that turns the update checks on again; [FlagDisabler] turns them off. */
internal object ShowWindowAction : (SettingsStore2) -> Unit {
    override fun invoke(settings: SettingsStore2) {
        settings.setUpdateEnabled(true)
    }
}
