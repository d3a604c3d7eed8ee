package com.jetbrains.toolbox

/**
 * Told by [AppController] once the start-up hooks of the installed tools begin to run.
 */
interface StartupMonitor {
    fun markStarted()
}
