package com.jetbrains.toolbox.interop.settings

import com.a.a.c.j.fR
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

/** Hands each setting stored for the window on to [channel], encoded by [InteropBridge.encodeEntryMessage]. */
internal class EntryChangeForwarder(private val channel: Channel<OutgoingMessage>) : (Pair<String, fR>) -> Unit {
    override fun invoke(entry: Pair<String, fR>) {
        channel.trySendBlocking(InteropBridge.encodeEntryMessage(entry))
    }
}
