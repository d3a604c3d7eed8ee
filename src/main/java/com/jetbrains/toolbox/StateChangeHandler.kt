package com.jetbrains.toolbox

/**
 * Passes to the window what a change of the settings ([SettingsFile.stateChanges]) changed of the status text, the
 * agreement and the selected account.
 */
internal class StateChangeHandler(private val dispatcher: CommandDispatcher) :
    (Pair<SettingsStore2, SettingsStore2>) -> Unit {
    override fun invoke(change: Pair<SettingsStore2, SettingsStore2>) {
        val (previous, current) = change
        if (previous.getChannel() != current.getChannel()) {
            dispatcher.sendStatusMessage(current)
        }
        if (previous.isEnabled() != current.isEnabled()) {
            dispatcher.sendEnabledState(current)
        }
        if (previous.selectedId != current.selectedId) {
            dispatcher.sendSelectedValue(current)
        }
    }
}
