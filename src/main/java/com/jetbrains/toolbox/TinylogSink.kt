package com.jetbrains.toolbox

import org.tinylog.a.W8

class TinylogSink : Notifier {
    override fun showInfo(message: String) {
        W8.i.b(message)
    }

    override fun sendValue(value: Long) {
    }

    override fun reportProgress(event: LogEvent) {
    }

    override fun showError(message: String) {
        W8.i.d(message)
    }
}
