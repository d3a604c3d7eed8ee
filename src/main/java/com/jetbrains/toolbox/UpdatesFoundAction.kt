package com.jetbrains.toolbox

/**
 * Runs the update check of the handler's scheduler now: [model] has tools with updates, and the user is there to see
 * them installed.
 */
internal class UpdatesFoundAction(private val handler: ActionTriggerHandler, private val model: CheckRequest) : () -> Unit {
    override fun invoke() {
        UpdateCheckScheduler.registerListener(handler.scheduler)
    }
}
