package com.jetbrains.toolbox

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** [ProcessTools.waitForExit] returns once the process is gone, and on a retry kills one that outlives the wait. */
class ProcessToolsTest {
    @Test
    fun `waiting returns once the process has exited`() {
        val process = ProcessBuilder("sleep", "0.2").start()
        ProcessTools.waitForExit(ProcessRef(process.pid()), 5000, false)
        assertFalse(process.isAlive)
    }

    @Test
    fun `a process that outlives the wait is killed on a retry`() {
        val process = ProcessBuilder("sleep", "30").start()
        ProcessTools.waitForExit(ProcessRef(process.pid()), 100, true)
        assertFalse(process.isAlive)
    }
}
