package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * What the window is told of the program's jobs and what it tells of itself besides its commands ([EventLogger]):
 * the jobs of [jobs] each time they change, under one entry ([JobEvent]); the window's log lines go to the
 * program's log.
 */
class JobLog(jobs: AppStore) : EventLogger {
    private val entries = Publisher<LogEvent>()

    init {
        jobs.changes.subscribe { entries.publish(JobEvent(null, it)) }
    }

    override fun log(message: String) {
        Logger.debug(message)
    }

    override fun selections(): Observable<LogEvent> = entries.subscribable
}
