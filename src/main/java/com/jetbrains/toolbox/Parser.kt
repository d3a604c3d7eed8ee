/*
 * Turns signed, XZ-compressed feed bytes into a FeedResponse. The injected verifier checks the
 * bytes, and its returned payload is decompressed and parsed into a Jackson tree that must be an
 * object. ItemParser then splits that object into included feed names, feed items and patches.
 * Each stage passes its exception to fail with its own message, and only a signature failure
 * carries a description of the raw input. Message text comes from a 22-entry table that the
 * companion decodes in two blocks at class load.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.ByteArrayInputStream
import java.util.Base64
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream

class Parser(
    private val source: CertificateChainVerifier
) {

    fun parse(path: String, bytes:  ByteArray): FeedResponse {
        // The description holds the byte count and a Base64 copy of at most the first 0x100000
        // (1,048,576) bytes. It is built before verification, so this cost is paid on every call.
        val description = strings[1] + bytes.size + strings[9] + Base64.getEncoder().encodeToString( bytes.take(0x100000).toByteArray()) + strings[19]
        val raw = try {
            // The verifier's return value, not the original bytes, is what goes on to
            // decompression.
            source.verifySignature(bytes)
        } catch (e: Throwable) {
            fail(description + strings[10] + e.message, e)
        }

        val decompressed = try {
            decompress(raw)
        } catch (e: Throwable) {
            fail(strings[6] + strings[15] + e.message, e)
        }

        val root = try {
            ObjectCodec.fromBytes(decompressed)
        } catch (e: Throwable) {
            Logger.trace(e, strings[20] + e.message)
            fail(strings[7] + e.message, e)
        }

        // A parsed value that is not an object is logged at trace level and then rejected.
        if (root !is ObjectNode) {
            Logger.trace(strings[12] + root)
            fail(strings[4])
        }

        return buildResult(path, root.optObject())
    }

    private fun buildResult(path: String, root: ObjectNode): FeedResponse {
        // runCatching lets all three extractions run even if an earlier one throws, so every
        // failure is collected.
        val results = listOf(
            runCatching { ItemParser.listNames(root) },
            runCatching { ItemParser.listItems(root) },
            runCatching { ItemParser.readEntries(root) }
        )

        val failures = results.mapNotNull { it.exceptionOrNull() }
        if (failures.isNotEmpty()) {
            // failWithCauses receives every failure at once, so one bad section does not hide
            // errors in the others.
            failWithCauses(failures)
        }

        val includedFeeds = results[0].getOrThrow()
        val feedItems = results[1].getOrThrow()
        val patches = results[2].getOrThrow()
        val response =
            FeedResponse( root.get(strings[16]).optString(), includedFeeds as List<String>, feedItems as List<App>, patches as List<Plugin>)

        // The trace summary records the path, the generation time and the three counts taken from
        // the finished response.
        Logger.trace(

                strings[0] + path + strings[15] +
                strings[8] + response.feedGenerationTime +
                strings[17] + response.includedFeeds.size +
                strings[11] + response.feedItems.size +
                strings[3] + response.patches.size
            )


        return response

    }

    private fun decompress(bytes:  ByteArray): ByteArray {
        // use closes both streams; readAllBytes holds the whole decompressed payload in memory.
        return ByteArrayInputStream(bytes).use{
            it ->
            XZInputStream( it).use{ it.readAllBytes() }
        }
    }


    companion object {
        private lateinit var strings: Array<String>

        init {
            val decoded = Array(22) { "" }
            var count = 0
            // strings are stored encrypted in two blocks, each entry preceded by its length
            var data = ""
            var length = data.length
            var entryLength = 17
            var pos = -1
            var key = 61
            var lastBlock = false
            while (true) {
                pos++
                decoded[count++] = decrypt(key, toChars(data.substring(pos, pos + entryLength)))
                pos += entryLength
                if (pos < length) {
                    // A remaining character gives the next entry's length. When the block is used
                    // up, the loop switches once to the second block and stops after it.
                    entryLength = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                // The second block uses entry length 31 and key 82, and its entries follow those
                // of the first block in the same array.
                lastBlock = true
                data = ""
                length = data.length
                entryLength = 31
                pos = -1
                key = 82
            }
            strings = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character entry gets an extra XOR with 4 before the position masks.
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        // each character is XORed with the key and a mask chosen by its position
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 113
                    1 -> 69
                    2 -> 127
                    3 -> 23
                    4 -> 57
                    5 -> 125
                    else -> 4
                }
                // With key 61 and i = 0 the combined value is 61 xor 113 = 76; with the second
                // block's key 82 it is 35.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
