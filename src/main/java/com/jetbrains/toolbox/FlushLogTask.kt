package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.TimerTask

/** Writes the usage events kept in memory to the log, a while after the first one, [entry], came. */
class FlushLogTask(private val reporter: DiagnosticsReporter, entry: ObjectNode) : TimerTask() {
    override fun run() = reporter.flushLog()
}
