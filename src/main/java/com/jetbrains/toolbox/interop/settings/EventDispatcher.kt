package com.jetbrains.toolbox.interop.settings

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.App
import com.jetbrains.toolbox.CleanupHandler

internal class EventDispatcher(private val api: CleanupHandler) : (App, ObjectNode) -> Unit {
    override fun invoke(p1: App, p2: ObjectNode) {
        dispatch(p1, p2)
    }

    fun dispatch(id: App, blob: ObjectNode) {
        api.pendingChanges().publish(Pair(id, blob))
    }
}
