/*
 * Turns a stream of bytes into text callbacks. Between calls, both the byte buffer and the char
 * buffer stay in write mode. `feed` decodes the bytes available so far and emits text through the
 * last match found. It also empties the char buffer early once either buffer is more than about a
 * third full. `finish` must come last: it decodes the final bytes as end of input, flushes the
 * decoder and emits whatever text remains.
 */
package com.jetbrains.toolbox.process

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class LineDecoder(
    charset: Charset,
    private val charBuffer: CharBuffer,
    private val lineCallback: (String) -> Unit
) {
    private val decoder = charset.newDecoder().apply {
        // Bad or unmappable bytes are replaced rather than making decoding throw.
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }

    fun feed(buffer: ByteBuffer) {
        buffer.flip()
        try {
            decoder.decode(buffer, charBuffer, false)
        } finally {
            // `compact` keeps the bytes that were not decoded, such as a split multibyte sequence,
            // for the next call.
            buffer.compact()
        }
        charBuffer.flip()
        try {
            val newline = charBuffer.lastIndexOfAny(charArrayOf())
            if (newline >= 0) {
                // A single callback can carry several lines, from the start of the buffer through
                // the last match.
                lineCallback(charBuffer.subSequence(0, newline + 1).toString())
                charBuffer.position(newline + 1)
            }
        } finally {
            charBuffer.compact()
        }
        // flush pending text when either buffer is getting full
        if (buffer.remaining() < (buffer.capacity() * 2 / 3)) {
            flushPending()
        }
        if (charBuffer.remaining() < (charBuffer.capacity() * 2 / 3)) {
            flushPending()
        }
    }

    fun flushPending() {
        charBuffer.flip()
        try {
            val line = charBuffer.toString()
            if (line.length > 0) {
                lineCallback(line)
            }
        } finally {
            charBuffer.compact()
        }
        charBuffer.clear()
    }

    fun finish(buffer: ByteBuffer) {
        buffer.flip()
        try {
            // `true` tells the decoder that no more input follows, so trailing incomplete bytes
            // are handled now instead of being held back.
            decoder.decode(buffer, charBuffer, true)
        } finally {
            buffer.compact()
        }
        decoder.flush(charBuffer)
        flushPending()
    }
}
