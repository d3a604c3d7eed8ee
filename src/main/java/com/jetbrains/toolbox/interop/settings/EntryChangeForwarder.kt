package com.jetbrains.toolbox.interop.settings

import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

/** Hands each setting stored for the window on to [channel], encoded by [InteropBridge.encodeEntryMessage]. */
internal class EntryChangeForwarder(private val channel: Channel<OutgoingMessage>) : (Pair<String, ObjectNode>) -> Unit {
    override fun invoke(entry: Pair<String, ObjectNode>) {
        channel.trySendBlocking(InteropBridge.encodeEntryMessage(entry))
    }
}
