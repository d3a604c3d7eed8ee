package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode

/**
 * Passes the tools as the window lists them ([AppController.messages]) to the window each time they change.
 */
internal class ResultForwarder(private val dispatcher: CommandDispatcher) : (ArrayNode) -> Unit {
    override fun invoke(tools: ArrayNode) {
        dispatcher.storeSetting(TOPIC, createObject(TOOLS to tools))
    }

    private companion object {
        const val TOPIC = "tools"
        const val TOOLS = "tools"
    }
}
