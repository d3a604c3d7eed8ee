package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.Session
import com.jetbrains.toolbox.entry.ToolboxPump
import java.nio.ByteBuffer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import protocol.BinaryPayload
import protocol.Envelope

/**
 * The pump the native launcher drives ([ToolboxPump]): the window's messages go to [session] through
 * [InteropBridge.handleRequest], the program's messages to the window come from [channel]. Without a session the start
 * handed its work on (a pending install request was carried out), and this process is to end after its start.
 */
class InteropHandle(private val session: Session?, private val channel: Channel<OutgoingMessage>) : ToolboxPump {
    override fun onMessageFromNative(msg: ByteArray) {
        val current = session ?: return
        runBlocking { InteropBridge.handleRequest(channel, Envelope.getRootAsEnvelope(ByteBuffer.wrap(msg)), current) }
    }

    /** The next message for the window, waiting for it; null once the channel is closed. */
    override fun waitForMessageFromJVM(): ByteArray? = runBlocking { channel.receiveCatching().getOrNull()?.bytes }

    /** The bytes of the resource at [url], as [InteropBridge.loadResource] answers a request for it. */
    override fun getResource(url: String): ByteArray {
        val request = Envelope.getRootAsEnvelope(ByteBuffer.wrap(InteropBridge.buildTextMessage("", "", url).bytes))
        val answer = Envelope.getRootAsEnvelope(ByteBuffer.wrap(InteropBridge.loadResource(request).bytes))
        return answer.payload(BinaryPayload())?.data() ?: ByteArray(0)
    }

    override fun shouldExitAfterInit(): Boolean = session == null
}
