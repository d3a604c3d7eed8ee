package com.jetbrains.toolbox.interop.settings

import com.a.a.c.j.fR
import com.jetbrains.toolbox.App
import com.jetbrains.toolbox.CleanupHandler

internal class EventDispatcher(private val api: CleanupHandler) : (App, fR) -> Unit {
    override fun invoke(p1: App, p2: fR) {
        dispatch(p1, p2)
    }

    fun dispatch(id: App, blob: fR) {
        api.pendingChanges().publish(Pair(id, blob))
    }
}
