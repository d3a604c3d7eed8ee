package com.jetbrains.toolbox

/**
 * Tells the window that a move of the tools to another directory has ended, done or given up
 * ([SettingsFile.settingsEvents]); the start of the move is [InvokeStringAction]'s.
 */
internal class SettingsEventHandler(private val dispatcher: CommandDispatcher) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        dispatcher.storeSetting(TOPIC, createObject())
    }

    private companion object {
        const val TOPIC = "toolsMoved"
    }
}
