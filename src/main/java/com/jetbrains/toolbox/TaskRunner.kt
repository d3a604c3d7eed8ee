package com.jetbrains.toolbox

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Runs tasks in the background, on the default coroutine dispatcher; a failing task is logged.
 */
object TaskRunner {
    @OptIn(DelicateCoroutinesApi::class)
    fun launch(block: () -> Unit) {
        GlobalScope.launch(Dispatchers.Default) { WorkerTaskCoroutine(block)(this) }
    }

    fun submit(task: () -> Unit) = launch(task)

    fun execute(task: () -> Unit) = launch(task)

    fun post(task: () -> Unit) = launch(task)

    fun runAsync(task: () -> Unit) = launch(task)
}
