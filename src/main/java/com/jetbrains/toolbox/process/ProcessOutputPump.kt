package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

internal class ProcessOutputPump(
    private val charset: Charset,
    private val lineHandler: (String) -> Unit,
    private val streamProvider: (Process) -> InputStream,
    private val process: Process
) : () -> Unit {
    override operator fun invoke() {
        val chunkArray = CharBuffer.allocate(StreamReader.chunkSize)

        val decoder = LineDecoder(charset, chunkArray, lineHandler)

        val bytes = ByteBuffer.allocate(StreamReader.bufferSize)

        var emptyData = 0
        streamProvider(process).use { pc ->
            try {
                while (true) {
                    if (!process.isAlive || Thread.currentThread().isInterrupted) {
                        break
                    }
                    when (StreamReader.read(pc, bytes)) {
                        ReadStatus.NOT_AVAILABLE -> {
                            emptyData += 1
                            process.waitFor(100L, TimeUnit.MILLISECONDS)
                        }
                        ReadStatus.NEW_DATA_ARRIVED -> {
                            emptyData = 0
                            decoder.feed(bytes)
                        }
                        else -> {}
                    }
                    if (emptyData > 5) {
                        emptyData = 0
                        decoder.flushPending()
                    }
                }
                // Drain what is still buffered in the stream until nothing more arrives
                while (true) {
                    var overall = 0
                    while (true) {
                        val s = pc.read(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining())
                        if (s <= 0) break
                        overall += s
                        bytes.position(bytes.position() + s)
                        Thread.yield()
                        if (!bytes.hasRemaining()) break
                    }
                    val sign = if (overall > 0) ReadStatus.NEW_DATA_ARRIVED else ReadStatus.NOT_AVAILABLE
                    if (sign == ReadStatus.NOT_AVAILABLE) break
                    decoder.feed(bytes)
                }
            } finally {
                decoder.finish(bytes)
            }
        }
    }
}
