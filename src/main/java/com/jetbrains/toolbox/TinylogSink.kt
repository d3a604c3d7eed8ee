package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Sends info messages to tinylog at debug level and errors at warn level, and ignores values and
 * progress events.
 */
class TinylogSink : Notifier {
    override fun showInfo(message: String) {
        Logger.debug(message)
    }

    override fun sendValue(value: Long) {
    }

    override fun reportProgress(event: LogEvent) {
    }

    override fun showError(message: String) {
        Logger.warn(message)
    }
}
