package com.jetbrains.toolbox

/**
 * Passes the result of a sign-in ([SessionManager.loginEvents]) to the window: whether it worked, and the text to show.
 */
internal class StatusHandler(private val dispatcher: CommandDispatcher) : (Pair<Boolean, String>) -> Unit {
    override fun invoke(result: Pair<Boolean, String>) {
        dispatcher.storeSetting(TOPIC, createObject(SUCCESS to result.first, MESSAGE to result.second))
    }

    private companion object {
        const val TOPIC = "signIn"
        const val SUCCESS = "success"
        const val MESSAGE = "message"
    }
}
