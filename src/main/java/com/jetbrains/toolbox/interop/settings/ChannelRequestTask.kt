package com.jetbrains.toolbox.interop.settings

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import protocol.Envelope

/** Answers the window's [request] for a resource: the resource goes back through [channel]. */
internal class ChannelRequestTask(
    private val channel: Channel<OutgoingMessage>,
    private val request: Envelope,
) : () -> Unit {
    override fun invoke() {
        channel.trySendBlocking(InteropBridge.loadResource(request))
    }
}
