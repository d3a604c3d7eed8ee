/*
 * Routes product requests. openUri reads one query parameter from a URI and, if it is present,
 * queues an OpenUriTask. handleRequest queues a HandleRequestTask for a JSON object. open collects
 * the products of one feed source and publishes each to the shared Publisher that observeState
 * exposes. install hands a product to the first listener that can take it. Log text and the
 * parameter name come from a companion string table that is decoded on first use.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class UriRouter2(
    private val certificateVerifier: CertificateChainVerifier,
    private val settingsFile: SettingsFile,
    private val tasks: AppStore,
    private val listeners: List<Listener>,
    private val notifier: Notifier,
) {
    private val cache: Publisher<ProductInfo> = Publisher()

    fun openUri(uri: String) {
        val uriSchemeParams = URI(uri).parseQuery()
        val productCode = uriSchemeParams[strings[1]]
        // If the URI lacks the parameter, nothing is logged and no task is queued.
        if (productCode != null) {
            Logger.debug("${strings[6]}$productCode")
            TaskRunner.submit(OpenUriTask(this, productCode))
        }
    }

    fun handleRequest(request: ObjectNode) {
        TaskRunner.submit(HandleRequestTask(this, request))
    }

    fun observeState(): Observable<ProductInfo> {
        return this.cache.subscribable
    }

    /** Loads the products of the feed at [source] and passes each to the observers of [observeState]. */
    internal fun open(source: String) {
        // Blocks the calling thread until collection for this one source ends, so every product is
        // published before open returns.
        val bundle = runBlocking { ItemCollector(certificateVerifier, listOf(source), settingsFile, tasks).collectResults(true) }
        bundle.feedItems.forEach { cache.publish(it) }
    }

    /** Has [product] installed by the first listener that can install it. */
    internal fun install(product: ProductInfo) {
        // If no listener can install the product, nothing happens and no error is raised.
        listeners.firstOrNull { it.canInstall(product) }?.install(product)
    }

    companion object {
        // String table, stored in two parts that are decoded with different keys
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 10
            var offset = -1
            var key = 123
            var secondPart = false
            // Uses the same length-prefixed, two-part walk as the other string tables, but fills
            // nine slots.
            while (true) {
                offset++
                result[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = data.length
                chunkLength = 15
                offset = -1
                key = 122
            }
            result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 15
                    1 -> 17
                    2 -> 38
                    3 -> 12
                    4 -> 78
                    5 -> 84
                    else -> 73
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
