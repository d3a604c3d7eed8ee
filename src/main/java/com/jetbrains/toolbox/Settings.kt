package com.jetbrains.toolbox

/**
 * The program's persisted settings.
 */
interface Settings {
    /** The settings as they are now. */
    fun currentState(): SettingsStore2
}
