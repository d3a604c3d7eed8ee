/*
 * Pumps one of a process's streams, chosen by the provider, into a line decoder that hands text to
 * the line handler. While the process is alive and the thread is not interrupted, it polls for
 * data and waits briefly between empty polls. A long quiet period makes it ask the decoder to
 * flush pending text. When polling stops, it drains any bytes still readable. It then finishes the
 * decoder, and the stream is closed on every exit path.
 */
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
        // The decoder keeps its state across every feed, so partial lines can span reads.
        val decoder = LineDecoder(charset, CharBuffer.allocate(StreamReader.chunkSize), lineHandler)

        val bytes = ByteBuffer.allocate(StreamReader.bufferSize)

        // Counts consecutive polls that found no data; any new data resets it to zero.
        var emptyReads = 0
        streamProvider(process).use { input ->
            try {
                while (true) {
                    // This is checked before every read, so a process exit or an interrupt moves
                    // straight on to draining.
                    if (!process.isAlive || Thread.currentThread().isInterrupted) {
                        break
                    }
                    when (StreamReader.read(input, bytes)) {
                        ReadStatus.NOT_AVAILABLE -> {
                            emptyReads += 1
                            // The timed wait paces polling and returns early if the process exits
                            // meanwhile.
                            process.waitFor(100L, TimeUnit.MILLISECONDS)
                        }
                        ReadStatus.NEW_DATA_ARRIVED -> {
                            emptyReads = 0
                            decoder.feed(bytes)
                        }
                        else -> {}
                    }
                    // The sixth empty poll in a row triggers a flush, after roughly 600 ms if each
                    // wait runs its full 100 ms.
                    if (emptyReads > 5) {
                        emptyReads = 0
                        decoder.flushPending()
                    }
                }
                // Drain what is still buffered in the stream until nothing more arrives
                while (true) {
                    var overall = 0
                    while (true) {
                        // The read goes straight into the backing array at the current position,
                        // so the position must be advanced by hand below.
                        val count = input.read(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining())
                        if (count <= 0) break
                        overall += count
                        bytes.position(bytes.position() + count)
                        Thread.yield()
                        // A full buffer ends this pass so the decoder can consume it before the
                        // next read.
                        if (!bytes.hasRemaining()) break
                    }
                    val status = if (overall > 0) ReadStatus.NEW_DATA_ARRIVED else ReadStatus.NOT_AVAILABLE
                    // A pass that reads no bytes means the stream has nothing left, which ends
                    // draining.
                    if (status == ReadStatus.NOT_AVAILABLE) break
                    decoder.feed(bytes)
                }
            } finally {
                // This runs even if a read throws, so bytes already buffered still reach the
                // decoder before the stream is closed.
                decoder.finish(bytes)
            }
        }
    }
}
