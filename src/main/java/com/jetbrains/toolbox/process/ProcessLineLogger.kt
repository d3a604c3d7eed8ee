/*
 * Traces every line of process output at trace level, then passes the original text to a sink.
 * Output that holds several line breaks is traced one physical line per entry, but the sink
 * receives the whole string once. A sink that throws is logged as a warning and not rethrown. The
 * message fragments placed around the prefix and name come from a table that the companion decodes
 * once, when it is initialized.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.*
import org.tinylog.kotlin.Logger

internal class ProcessLineLogger(
    private val prefix: String,
    private val name: String,
    private val sink: (String) -> Unit
) : (String) -> Unit {

    override operator fun invoke(line: String) {
        // lineSequence splits on any line break, so "a\nb" gives two trace entries.
        for (part in line.lineSequence()) {
            Logger.trace("$prefix${loadData[4]}$name${loadData[2]}$part")
        }

        // Catching Throwable, which includes Errors, keeps one failing sink call from ending the
        // caller's loop.
        try {
            sink(line)
        } catch (t: Throwable) {
            Logger.warn(t, "${loadData[0]}$prefix${loadData[3]}${t.message}")
        }
    }

    companion object {
        // Message fragments, decoded from the encoded tables when the class is loaded
        private val loadData: Array<String> = mutableListOf<String>().also {
            // Both calls append to the same list, so the second table's entries are indexed after
            // the first table's.
            decodeBlob("", 8, 118, it)
            decodeBlob("", 25, 66, it)
        }.toTypedArray()

        // Each chunk is preceded by a char holding its length; the first length is given
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            // Index always points at the start of the next chunk, or at the length char that comes
            // before it.
            var index = 0
            while (true) {
                out.add(decode(key, blob.substring(index, index + length)))
                index += length
                // Reaching or passing the end of the blob ends decoding; otherwise the char at
                // index gives the next chunk's length.
                if (index >= blob.length) break
                length = blob[index].code
                index++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets this extra XOR before the positional XOR below.
                chars[0] = (chars[0].code xor 6).toChar()
            }
            for (i in chars.indices) {
                // The mask repeats every 7 chars, so index 8 uses the same mask as index 1 (76).
                val mask = when (i % 7) {
                    0 -> 62
                    1 -> 76
                    2 -> 126
                    3 -> 43
                    4 -> 23
                    5 -> 95
                    else -> 6
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded fragments share one instance.
            return String(chars).intern()
        }
    }
}
