package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

/**
 * Fills a [ByteBuffer] from an [InputStream] and reports whether new data arrived.
 */
object StreamReader {
  val bufferSize = 32 * 1024 // 32 kb
  val chunkSize = bufferSize / 2

  fun read(input: InputStream, outputBuffer: ByteBuffer): ReadStatus {
    var totalRead = 0

    // read until the stream has nothing more or the buffer is full
    while (true) {
      val read = input.read(
        outputBuffer.array(),
        outputBuffer.arrayOffset() + outputBuffer.position(),
        outputBuffer.remaining()
      )
      if (read <= 0) break
      totalRead += read
      outputBuffer.position(outputBuffer.position() + read)
      Thread.yield()
      if (!outputBuffer.hasRemaining()) break
    }
    return if (totalRead > 0) ReadStatus.NEW_DATA_ARRIVED else ReadStatus.NOT_AVAILABLE
  }
}
