package com.jetbrains.toolbox

/** Turns the usage statistics on or off as the settings say: for the settings at start, then after each change. */
class EnvironmentListener(
    private val tracker: UsageTracker,
    private val settings: SettingsFile
) : (Pair<SettingsStore2, SettingsStore2>) -> Unit {
    override fun invoke(change: Pair<SettingsStore2, SettingsStore2>) = applySettings()

    fun applySettings() = tracker.setEnabled(settings.currentState().isTelemetryEnabled())
}
