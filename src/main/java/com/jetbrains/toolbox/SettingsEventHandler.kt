package com.jetbrains.toolbox

/**
 * Tells the window that the tools have been moved to their new directory ([SettingsFile.settingsEvents]); the start of
 * the move is [InvokeStringAction]'s.
 */
internal class SettingsEventHandler(private val dispatcher: CommandDispatcher) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        dispatcher.storeSetting(TOPIC, createObject())
    }

    private companion object {
        const val TOPIC = "toolsMoved"
    }
}
