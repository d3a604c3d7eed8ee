package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Passes the state of the program's own update ([UpdateManager.createRequest]) to the window each time it changes.
 */
internal class UpdateEventHandler(private val dispatcher: CommandDispatcher) : (ObjectNode) -> Unit {
    override fun invoke(state: ObjectNode) {
        dispatcher.storeSetting(TOPIC, state)
    }

    private companion object {
        const val TOPIC = "selfUpdate"
    }
}
