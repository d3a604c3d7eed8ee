package com.jetbrains.toolbox

/** Runs the update check of the handler's scheduler now, as the user asked for it or the window was shown. */
internal class ScheduledCheckAction(private val handler: ActionTriggerHandler) : () -> Unit {
    override fun invoke() {
        UpdateCheckScheduler.registerListener(handler.scheduler)
    }
}
