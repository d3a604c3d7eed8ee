package com.jetbrains.toolbox

/** Refreshes the update state of [manager] when the settings change (the update channel is one of them). */
internal class ChannelChangeHandler(private val manager: UpdateManager) : (Pair<SettingsStore2, SettingsStore2>) -> Unit {
    override fun invoke(p1: Pair<SettingsStore2, SettingsStore2>) {
        manager.refreshState()
    }
}
