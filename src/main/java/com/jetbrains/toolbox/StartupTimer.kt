package com.jetbrains.toolbox

import java.lang.management.ManagementFactory
import org.tinylog.kotlin.Logger

/** Logs how long the start took, from the start of the JVM. */
object StartupTimer {
    fun finish() {
        Logger.debug("Started in " + ManagementFactory.getRuntimeMXBean().uptime + " ms")
    }
}
