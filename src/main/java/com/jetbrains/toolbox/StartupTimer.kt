package com.jetbrains.toolbox

import java.lang.management.ManagementFactory
import org.tinylog.a.W8

/** Logs how long the start took, from the start of the JVM. */
object StartupTimer {
    fun finish() {
        W8.i.b("Started in " + ManagementFactory.getRuntimeMXBean().uptime + " ms")
    }
}
