package com.jetbrains.toolbox

/** Reports the settings that changed, each time the settings file changes. */
class EnvironmentListener(
    private val tracker: UsageTracker,
    private val settings: SettingsFile
) : (Pair<SettingsStore2, SettingsStore2>) -> Unit {
    override fun invoke(change: Pair<SettingsStore2, SettingsStore2>) = tracker.reportPair(settings.currentState(), change.first)
}
