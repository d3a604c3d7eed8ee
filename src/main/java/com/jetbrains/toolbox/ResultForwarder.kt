package com.jetbrains.toolbox

import com.a.a.c.j.fQ

/**
 * Passes the tools as the window lists them ([AppController.messages]) to the window each time they change.
 */
internal class ResultForwarder(private val dispatcher: CommandDispatcher) : (fQ) -> Unit {
    override fun invoke(tools: fQ) {
        dispatcher.storeSetting(TOPIC, createObject(TOOLS to tools))
    }

    private companion object {
        const val TOPIC = "tools"
        const val TOOLS = "tools"
    }
}
