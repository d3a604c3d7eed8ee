/*
 * Adapts a two-argument callback so that each (App, settings node) pair it receives is published
 * as one Pair on the CleanupHandler's pending-changes channel.
 */
package com.jetbrains.toolbox.interop.settings

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.App
import com.jetbrains.toolbox.CleanupHandler

internal class EventDispatcher(private val events: CleanupHandler) : (App, ObjectNode) -> Unit {
    override fun invoke(app: App, settings: ObjectNode) {
        dispatch(app, settings)
    }

    fun dispatch(app: App, settings: ObjectNode) {
        events.pendingChanges().publish(Pair(app, settings))
    }
}
