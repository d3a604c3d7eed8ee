// Stand-in for the native launcher, a host program that is in no registry: it starts the back end through
// `ToolboxEntry.startToolbox(args)` and pumps the returned `ToolboxPump`. Each line on standard input is one message
// from the window, written `<id> <method> <text>`; each message from the JVM is printed as `<id> <method> <payload>`.
package launcher

import com.google.flatbuffers.FlatBufferBuilder
import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.entry.ToolboxPump
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import protocol.BinaryPayload
import protocol.Envelope
import protocol.TextPayload

fun main(args: Array<String>) {
    val pump: ToolboxPump? = try {
        ToolboxEntry.startToolbox(args)
    } catch (e: Throwable) {
        System.err.println("startToolbox failed: $e")
        e.cause?.let { System.err.println("  caused by: $it") }
        null
    }
    if (pump == null) {
        System.err.println("startToolbox returned no pump")
        exitProcess(1)
    }
    if (pump.shouldExitAfterInit()) {
        println("the back end asks to exit after start-up; exiting")
        return
    }
    thread(isDaemon = true, name = "jvm-to-native") {
        while (true) {
            val message = pump.waitForMessageFromJVM() ?: break
            println(describe(message))
        }
    }
    generateSequence(::readLine).forEach { line ->
        val parts = line.split(' ', limit = 3)
        pump.onMessageFromNative(envelope(parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" }))
    }
    Thread.sleep(1000)
}

private fun envelope(id: String, method: String, text: String): ByteArray {
    val builder = FlatBufferBuilder()
    val idOffset = builder.createString(id)
    val methodOffset = builder.createString(method)
    val textOffset = builder.createString(text)
    TextPayload.startTextPayload(builder)
    TextPayload.addText(builder, textOffset)
    val payload = TextPayload.endTextPayload(builder)
    Envelope.startEnvelope(builder)
    Envelope.addId(builder, idOffset)
    Envelope.addMethod(builder, methodOffset)
    Envelope.addPayloadType(builder, 1)
    Envelope.addPayload(builder, payload)
    builder.finish(Envelope.endEnvelope(builder))
    return builder.sizedByteArray()
}

private fun describe(message: ByteArray): String {
    val envelope = Envelope.getRootAsEnvelope(ByteBuffer.wrap(message))
    val payload = when (envelope.payloadType().toInt()) {
        1 -> envelope.payload(TextPayload())?.text()
        2 -> envelope.payload(BinaryPayload())?.let { "${it.mimeType()} ${String(it.data())}" }
        else -> null
    }
    return "${envelope.id()} ${envelope.method()} ${payload ?: ""}"
}
