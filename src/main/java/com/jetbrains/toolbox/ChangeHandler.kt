package com.jetbrains.toolbox

/**
 * Reloads [trustStore] when the settings change.
 */
internal class ChangeHandler(
    private val trustStore: ChangeListeners
) : Function1<Pair<SettingsStore2, SettingsStore2>, Unit> {

    override fun invoke(p1: Pair<SettingsStore2, SettingsStore2>) {

        trustStore.reload()
    }
}
