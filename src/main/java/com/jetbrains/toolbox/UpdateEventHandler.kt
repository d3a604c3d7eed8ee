package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Passes the state of the program's own update ([UpdateManager.createRequest]) to the window each time it changes.
 */
internal class UpdateEventHandler(private val dispatcher: CommandDispatcher) : (fR) -> Unit {
    override fun invoke(state: fR) {
        dispatcher.storeSetting(TOPIC, state)
    }

    private companion object {
        const val TOPIC = "selfUpdate"
    }
}
