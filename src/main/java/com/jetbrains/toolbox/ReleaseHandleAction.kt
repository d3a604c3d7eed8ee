/*
 * Event callback that ignores its Unit payload and calls start() on the controller.
 */
package com.jetbrains.toolbox

internal class ReleaseHandleAction(private val controller: ProgressController) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        release(p1)
    }

    fun release(value: Unit) {
        controller.start()
    }
}
