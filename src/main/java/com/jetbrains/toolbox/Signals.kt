package com.jetbrains.toolbox

/**
 * Fires value-less events.
 */
object Signals {
    fun emit(publisher: Publisher<Unit>) = publisher.publish(Unit)
}
