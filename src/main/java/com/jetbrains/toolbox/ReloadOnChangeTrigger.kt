/*
 * Schedules an item check on any settings change, ignoring both old and new values.
 */
package com.jetbrains.toolbox

internal class ReloadOnChangeTrigger(
    private val itemWatcher: ItemWatcher
) : (Pair<SettingsStore2?, SettingsStore2?>) -> Unit {
    override fun invoke(change: Pair<SettingsStore2?, SettingsStore2?>) {
        itemWatcher.scheduleCheck()
    }
}
