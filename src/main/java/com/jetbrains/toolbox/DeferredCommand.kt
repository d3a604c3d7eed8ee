package com.jetbrains.toolbox

/**
 * Hands [uri], a link that the window passes on, to [CommandDispatcher.notifyUser] off the window's thread.
 */
internal class DeferredCommand(private val dispatcher: CommandDispatcher, private val uri: String) : () -> Unit {
    override fun invoke() {
        dispatcher.notifyUser(uri)
    }
}
