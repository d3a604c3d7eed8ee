/*
 * Forcibly destroys a process, then blocks until its exit completes.
 */
package com.jetbrains.toolbox

import java.util.function.Consumer

internal object ProcessKiller : Consumer<ProcessHandle> {
    override fun accept(process: ProcessHandle) {
        process.destroyForcibly()
        process.onExit().join()
    }
}
