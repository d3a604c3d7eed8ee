package com.jetbrains.toolbox

import core.FlushTarget

/**
 * Flushes [owner] each time it is triggered.
 */
private class FlushAction(
    private val owner: FlushTarget
) : Function1<Unit, Unit> {

    override fun invoke(signal: Unit) {

        onTrigger(signal)
    }

    fun onTrigger(
        signal: Unit
    ) {

        owner.flush()
    }
}
