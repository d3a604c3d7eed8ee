package com.jetbrains.toolbox

import kotlin.concurrent.withLock

/**
 * Timer reset action: drops the pending timer task and runs the update check under the scheduler lock
 */
private class TimerResetAction(
    private val scheduler: UpdateCheckScheduler
) : Function2<UpdateTarget, UpdateSource, Unit> {

    override fun invoke(
        target: UpdateTarget,
        source: UpdateSource
    ) {

        scheduler.lock.withLock {

            scheduler.task = null
            scheduler.checkForUpdatesFor(target, source)
        }
    }
}
