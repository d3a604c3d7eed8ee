package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.ByteArrayInputStream
import java.util.Base64
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream

class Parser(
    private val source: CertificateChainVerifier
) {

    fun parse(f: String, rb:  ByteArray): FeedResponse {
        val kSucc = strings[1] + rb.size + strings[9] + Base64.getEncoder().encodeToString( rb.take(0x100000).toByteArray()) + strings[19]
        val raw = try {
            source.verifySignature(rb)
        } catch (e: Throwable) {
            fail(kSucc + strings[10] + e.message, e)
        }

        val channelAmount = try {
            decompress(raw)
        } catch (e: Throwable) {
            fail(strings[6] + strings[15] + e.message, e)
        }

        val r = try {
            ObjectCodec.fromBytes(channelAmount)
        } catch (e: Throwable) {
            Logger.trace(e, strings[20] + e.message)
            fail(strings[7] + e.message, e)
        }

        if (r !is ObjectNode) {
            Logger.trace(strings[12] + r)
            fail(strings[4])
        }

        return buildResult(f, r.optObject())
    }

    private fun buildResult(f: String, r: ObjectNode): FeedResponse {
        val sts = listOf(
            runCatching { ItemParser.listNames(r) },
            runCatching { ItemParser.listItems(r) },
            runCatching { ItemParser.readEntries(r) }
        )

        val failures = sts.mapNotNull { it.exceptionOrNull() }
        if (failures.isNotEmpty()) {
            failWithCauses(failures)
        }

        val includedFeedsFinal = sts[0].getOrThrow()
        val feedItemsFinal = sts[1].getOrThrow()
        val patches1 = sts[2].getOrThrow()
        val r1 =
            FeedResponse( r.get(strings[16]).optString(), includedFeedsFinal as List<String>, feedItemsFinal as List<App>, patches1 as List<Plugin>)

        Logger.trace(

                strings[0] + f + strings[15] +
                strings[8] + r1.feedGenerationTime +
                strings[17] + r1.includedFeeds.size +
                strings[11] + r1.feedItems.size +
                strings[3] + r1.patches.size
            )


        return r1

    }

    private fun decompress(bytes:  ByteArray): ByteArray {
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
                    entryLength = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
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
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
