package com.jetbrains.toolbox

import org.tinylog.a.W8

class TinylogSink : Notifier {
    override fun info(message: String) {
        W8.i.b(message)
    }

    override fun onTime(ts: Long) {
    }

    override fun onEvent(event: LogEvent) {
    }

    override fun debug(message: String) {
        W8.i.d(message)
    }
}
