package com.jetbrains.toolbox

/**
 * Asks the window for the user's choice that a build needs before it can be installed ([AppController.valueEvents]):
 * the tool and what to choose.
 */
internal class ValuePairSender(private val dispatcher: CommandDispatcher) : (FieldPair) -> Unit {
    override fun invoke(pair: FieldPair) {
        dispatcher.storeSetting(TOPIC, createObject(TOOL to pair.first, CHOICE to pair.second))
    }

    private companion object {
        const val TOPIC = "choiceRequest"
        const val TOOL = "tool"
        const val CHOICE = "choice"
    }
}
