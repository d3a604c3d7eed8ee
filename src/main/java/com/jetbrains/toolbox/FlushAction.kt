package com.jetbrains.toolbox

import core.FlushTarget

/**
 * Action trigger flush
 */
private class FlushAction(
    private val owner: FlushTarget
) : Function1<Unit, Unit> {

    override fun invoke(p1: Unit) {

        onTrigger(p1)
    }

    fun onTrigger(
        signal: Unit
    ) {

        owner.flush()
    }
}
