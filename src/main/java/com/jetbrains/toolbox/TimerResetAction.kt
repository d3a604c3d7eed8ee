package com.jetbrains.toolbox

import kotlin.concurrent.withLock

/**
 * Timer reset action: drops the pending timer task and runs the update check under the scheduler lock
 */
internal class TimerResetAction(
    private val scheduler: UpdateCheckScheduler
) : Function2<CheckRequest, ProgressController, Unit> {

    override fun invoke(
        request: CheckRequest,
        progress: ProgressController
    ) {

        UpdateCheckScheduler.getLock(scheduler).withLock {

            UpdateCheckScheduler.setCurrentTask(scheduler, null)
            UpdateCheckScheduler.checkForUpdates(scheduler, request, progress)
        }
    }
}
