package com.jetbrains.toolbox.interop.settings

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

/** Hands each message for the window on to [channel]. */
internal class ResourceRequestForwarder(private val channel: Channel<OutgoingMessage>) : (OutgoingMessage) -> Unit {
    override fun invoke(message: OutgoingMessage) {
        channel.trySendBlocking(message)
    }
}
