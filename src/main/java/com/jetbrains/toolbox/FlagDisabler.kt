/*
 * Turns off updates in the given settings store; nothing else.
 */
package com.jetbrains.toolbox

internal object FlagDisabler : (SettingsStore2) -> Unit {
    override fun invoke(settings: SettingsStore2) {
        settings.setUpdateEnabled(false)
    }
}
