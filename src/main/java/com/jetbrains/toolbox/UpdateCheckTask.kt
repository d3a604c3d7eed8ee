package com.jetbrains.toolbox

import java.util.TimerTask

/** The timer task of [scheduler]: runs its update check when the timer fires. */
internal class UpdateCheckTask(private val scheduler: UpdateCheckScheduler) : TimerTask() {
    override fun run() {
        scheduler.runTimedCheck()
    }
}
