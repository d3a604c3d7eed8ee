/*
 * Sends HTTP requests with OkHttp and turns each response into a DownloadResult, either returned
 * with the body bytes or streamed into a file with resume and retries. Every public method builds
 * its request through buildRequest and gets a new client from buildClient, which reads the proxy
 * and listener settings from the shared SettingsFile each time. Failures while executing a call
 * come back as an ErrorResponse paired with an empty array, and toResult maps status codes to
 * results. download calls downloadAttempt in a loop, and each attempt appends to the destination
 * file starting at its current length. Header names and messages come from a string table built
 * once in the companion object.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.appendingSink
import okio.buffer
import org.tinylog.kotlin.Logger

class HttpDownloader(private val settings: SettingsFile) {
    /**
     * Sets three fixed headers with header(), which replaces any earlier value. It then appends
     * the etag and auth headers only when those values are non-null, and appends one more fixed
     * header at the end. The builder is returned unbuilt so callers can choose the method and
     * body, and download can later change headers between retries.
     */
    private fun buildRequest(url: String, etag: String?, authToken: String?): Request.Builder =
        Request.Builder()
            .url(url)
            .header(
                strings[10],
                SystemPropertyLabel.label
            )
            .header(
                strings[33],
                strings[41]
            )
            .header(
                strings[35],
                strings[24]
            )
            .also { builder ->
                etag?.let {
                    // Only added for a non-null etag, so a call without a cached tag sends no
                    // conditional header.
                    builder.addHeader(
                        strings[11],
                        it
                    )
                }
            }
            .also { builder ->
                authToken?.let {
                    // The token is sent exactly as given, with no prefix added here.
                    builder.addHeader(
                        strings[43],
                        it
                    )
                }
            }
            .addHeader(
                strings[0],
                strings[36]
            )

    /**
     * A new client is built on every call, so proxy and listener settings are read again for each
     * request rather than fixed at construction.
     */
    private fun buildClient(): OkHttpClient =
        OkHttpClient.Builder()
            .configureProxy()
            .configureTimeouts()
            .applyInterceptors()
            .build()

    /**
     * When the proxy is disabled the builder is returned untouched, and OkHttp's default proxy
     * handling applies.
     */
    private fun OkHttpClient.Builder.configureProxy(): OkHttpClient.Builder {
        if (settings.proxySettings.isEnabled) {
            proxy(
                Proxy(
                    Proxy.Type.HTTP,
                    InetSocketAddress(
                        settings.proxySettings.host,
                        settings.proxySettings.port
                    )
                )
            )
            // Proxy credentials are supplied through ProxyAuthInterceptor, which receives the
            // whole settings object.
            proxyAuthenticator(
                ProxyAuthInterceptor(
                    settings
                )
            )
        }

        return this
    }

    private fun OkHttpClient.Builder.configureTimeouts(): OkHttpClient.Builder {
        // In OkHttp a zero duration means no timeout, so connect, read and the whole call may wait
        // without limit.
        connectTimeout(Duration.ZERO)
        readTimeout(Duration.ZERO)
        callTimeout(Duration.ZERO)

        // Lets OkHttp retry silently on some connection failures before any error reaches the
        // callers.
        return retryOnConnectionFailure(true)
    }

    private fun OkHttpClient.Builder.applyInterceptors(): OkHttpClient.Builder {
        // The builder is handed to the settings' listeners object, which decides what to attach to
        // it.
        settings.listeners.installInto(this)

        return this
    }

    /**
     * Post the given form fields and return the result with the response bytes
     */
    fun fetchWithHeaders(url: String, etag: String?, maxSize: Long, progressController: ProgressController, formFields: Map<String, String>, authToken: String?): Pair<DownloadResult, ByteArray> {
        // Each map entry becomes one form field, in the map's iteration order; an empty map posts
        // an empty form.
        val form = FormBody.Builder()
        formFields.entries.forEach { (name, value) ->
            form.add(
                name,
                value
            )
        }

        val request = buildRequest(url = url, etag = etag, authToken = authToken)
            .post(form.build())

        // Any throwable from building or executing the call becomes an ErrorResponse, using the
        // message or a fixed fallback when the message is null.
        val response = try {
            buildClient()
                .newCall(request.build())
                .execute()
        } catch (e: Throwable) {
            return ErrorResponse(
                errorDescription = e.message ?: strings[1]
            ) to ByteArray(0)
        }

        val result = response.toResult()
        // A body that is missing or fails to read yields an empty array, while the status-based
        // result is still returned.
        val body = response.readBody() ?: ByteArray(0)
        return result to body
    }

    /**
     * Post the serialized [body] and return the result with the response bytes
     */
    fun fetchWithRequest(url: String, etag: String?, maxSize: Long, progressController: ProgressController, body: ObjectNode): Pair<DownloadResult, ByteArray> {
        // No auth token is sent here; the JSON body is serialized by ObjectCodec and posted with a
        // fixed media type.
        val request = buildRequest(url = url, etag = etag, authToken = null)
            .post(
                ObjectCodec.serialize(body).toRequestBody(
                    strings[6].toMediaType()
                )
            )

        val response = try {
            buildClient()
                .newCall(request.build())
                .execute()
        } catch (e: Throwable) {
            return ErrorResponse(
                errorDescription = e.message ?: strings[1]
            ) to ByteArray(0)
        }

        val result = response.toResult()
        val responseBody = response.readBody() ?: ByteArray(0)
        return result to responseBody
    }

    /**
     * Read http response body into byte array
     */
    private fun Response.readBody(): ByteArray? {
        // Catching here keeps a broken body stream from discarding a result that toResult has
        // already computed; the failure is logged with the request URL.
        val byteArray = try {
            body?.bytes()
        } catch (e: Throwable) {
            Logger.warn(
                e,
                strings[9] + request.url
            )

            return null
        }

        return byteArray
    }

    /**
     * Fetch the response bytes with a GET request
     */
    fun fetchBytes(url: String, etag: String?, maxSize: Long, progressController: ProgressController, authToken: String? = null): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url = url, etag = etag, authToken = authToken)
            .get()
            .build()

        // ConnectException is caught before Throwable so that failures to connect get a message
        // naming the request host.
        val response = try {
            buildClient()
                .newCall(request)
                .execute()
        } catch (e: ConnectException) {
            return ErrorResponse(
                errorDescription = strings[26] +
                        request.url.host +
                        strings[23]
            ) to ByteArray(0)
        } catch (e: Throwable) {
            return ErrorResponse(
                errorDescription = e.message ?: strings[1]
            ) to ByteArray(0)
        }

        val result = response.toResult()
        val body = response.readBody() ?: ByteArray(0)
        return result to body
    }

    /**
     * Suspend variant of [fetchBytes] for use in coroutine contexts.
     */
    suspend fun fetchBytesSuspend(url: String, etag: String?, maxSize: Long, progressController: ProgressController, authToken: String? = null): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url = url, etag = etag, authToken = authToken)
            .get()
            .build()

        // Same flow as fetchBytes, but the call runs asynchronously through await, so the
        // coroutine suspends instead of blocking a thread.
        val response = try {
            val call = buildClient().newCall(request)

            await(call)
        } catch (e: ConnectException) {
            return ErrorResponse(
                errorDescription = strings[48] +
                        request.url.host +
                        strings[3]
            ) to ByteArray(0)
        } catch (e: Throwable) {
            return ErrorResponse(
                errorDescription = e.message ?: strings[1]
            ) to ByteArray(0)
        }

        // The stream is closed by use after the full body has been read into memory.
        val body = response.body?.byteStream()?.use { inputStream -> inputStream.readBytes() }
        val result = response.toResult()
        return result to (body ?: ByteArray(0))
    }

    /**
     * Enqueue [call] and suspend until it completes, cancelling the call when the coroutine is cancelled
     */
    private suspend fun await(call: Call): Response =
        suspendCancellableCoroutine { continuation ->
            call.enqueue(ContinuationCallback(continuation))
            // Registering cancellation makes coroutine cancellation abort the HTTP call instead of
            // leaving it running.
            continuation.invokeOnCancellation { call.cancel() }
        }

    /**
     * Convert [Response] to our desired [DownloadResult]
     */
    private fun Response.toResult(contentLength: Long? = null): DownloadResult =
        when (code) {
            in 200..299 -> {
                // For 2xx the size comes from contentLength when given, otherwise from a header
                // parsed as a number, and otherwise 0. supportRanges is null when that header is
                // missing and false only for the value "none".
                ResponseHeaders(
                    eTag = header(
                        strings[2]
                    ),
                    lastModified = header(
                        strings[28]
                    ),
                    contentRange = null,
                    contentType = null,
                    supportRanges = header(
                        strings[21]
                    )?.let { it != "none" },
                    downloadedSize = contentLength ?: header(
                        strings[13]
                    )?.toLongOrNull() ?: 0L
                )
            }

            // 304 is only reachable as a result when a conditional header such as the etag was
            // sent.
            304 -> NotModified
            400 -> {
                // Only a 400 logs the URL and the full request headers, and only at trace level.
                Logger.trace(
                    strings[18] + request.url + strings[8]
                )
                Logger.trace(
                    request.headers.toString()
                )

                ErrorResponse(
                    errorDescription = strings[49]
                )
            }

            401 -> {
                ErrorResponse(
                    errorDescription = strings[32]
                )
            }

            403 -> {
                ErrorResponse(
                    errorDescription = strings[27]
                )
            }

            404 -> {
                // Unlike the other codes, the message for 404 includes the full request URL.
                ErrorResponse(
                    errorDescription = request.url.toString() + strings[3]
                )
            }

            500 -> {
                ErrorResponse(
                    errorDescription = strings[16]
                )
            }

            else -> {
                // Any other status, including 3xx other than 304 and 5xx other than 500, gives a
                // generic message ending with the numeric code.
                ErrorResponse(
                    errorDescription = strings[40] + code
                )
            }
        }

    /**
     * Single download attempt, continuing after the [receivedBytes] already present
     */
    private fun downloadAttempt(
        requestBuilder: Request.Builder,
        receivedBytes: Long,
        destinationFile: File,
        maxSize: Long,
        progressController: ProgressController
    ): DownloadResult {
        // A maxSize of -1 disables the check; otherwise a file already larger than the limit fails
        // at once, for example 120 bytes against a limit of 100. Equal sizes pass.
        if (maxSize != -1L && receivedBytes > maxSize) return ErrorResponse(
            errorDescription = strings[38] +
                    receivedBytes +
                    strings[42] +
                    maxSize
        )

        // On a resume, a header whose value ends with the byte offset and a dash is set, for
        // example ending in "5000-" after 5000 bytes. header() replaces the value left by a
        // previous retry on the same shared builder.
        if (receivedBytes > 0L) requestBuilder.header(
            strings[34],
            strings[46] + receivedBytes + '-'
        )

        val call = buildClient().newCall(requestBuilder.build())
        val response = call.execute()

        Logger.debug(
            strings[4] + response.request.url
        )

        // Subscription stays registered for the whole transfer and is released afterwards
        progressController.getStartEvents().subscribe { call.cancel() }.use {
            // A non-2xx or bodiless response writes nothing and returns the status-based result
            // with a downloaded size of 0.
            val source = response.body?.takeIf { response.code in 200..299 }?.source() ?: return response.toResult(0L)
            // Appending keeps the bytes from earlier attempts, so the file grows across retries
            // instead of being rewritten.
            val sink = destinationFile.appendingSink().buffer()
            val buffer = sink.buffer

            source.use {
                sink.use {
                    while (true) {
                        try {
                            // Reads up to 16384 bytes straight into the sink's own buffer, and
                            // flush then writes them to the file, so each chunk is on disk before
                            // progress is reported.
                            val readCount = source.read(
                                buffer,
                                16384L
                            )
                            sink.flush()
                            // A negative count means the body is exhausted, which is the only
                            // normal exit from the loop.
                            if (readCount < 0L) {
                                break
                            }
                            progressController.addProgress(
                                readCount
                            )
                            if (progressController.isCancelled()) {
                                call.cancel()
                                return Cancelled
                            }
                            // The call may have been cancelled by the start-event subscription;
                            // that counts as Cancelled only if the controller agrees, otherwise it
                            // is an error that download will retry.
                            if (call.isCanceled()) {
                                return if (progressController.isCancelled()) {
                                    Cancelled
                                } else {
                                    ErrorResponse(
                                        errorDescription = strings[15]
                                    )
                                }
                            }
                        } catch (e: InterruptedIOException) {
                            // An interrupted read becomes an ErrorResponse, so download retries
                            // and resumes from the bytes already written.
                            call.cancel()
                            return ErrorResponse(
                                errorDescription = strings[22]
                            )
                        } catch (e: Throwable) {
                            call.cancel()
                            return ErrorResponse(
                                errorDescription = e.message ?: strings[30]
                            )
                        }
                    }
                }
            }
        }

        // The reported size is the whole file length, including bytes from earlier attempts, not
        // just this attempt's bytes.
        return response.toResult(destinationFile.length())
    }

    /**
     * Download file from given [url] to [destinationFile] and update [progressController] with downloaded bytes,
     * retrying failed attempts
     */
    fun download(url: String, destinationFile: File, maxSize: Long, progressController: ProgressController): DownloadResult {
        // The controller receives maxSize before any bytes arrive, and -1 is passed through as is.
        progressController.setProgress(
            maxSize
        )

        // One builder is shared by all attempts; only its resume header changes between them.
        val request = buildRequest(
            url,
            /* etag */ null,
            /* authToken */ null
        ).get()

        // Up to 20 attempts run. Only an ErrorResponse leads to another one; success, NotModified
        // and Cancelled are returned immediately.
        for (retry in 0 until 20) {
            val result = downloadAttempt(
                request,
                /* receivedBytes */ destinationFile.length(),
                destinationFile,
                maxSize,
                progressController
            )
            if (result is ErrorResponse) {
                Logger.debug(
                    strings[47] + result.errorDescription + strings[7]
                )
                // The wait grows linearly: 0 seconds after the first failure, 19 after the
                // twentieth, and about 190 seconds in total when every attempt fails.
                Thread.sleep(retry * 1000L)
            } else return result
        }

        // Reached only after all 20 attempts have failed; the message includes the URL and the
        // attempt count.
        return ErrorResponse(
            errorDescription = strings[5] +
                    url +
                    strings[12] +
                    20 +
                    strings[44]
        )
    }

    private companion object {
        /**
         * Built once when the companion is first used; each index is fixed, and each caller above
         * depends on its own slot.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Builds the string table from packed blobs; each segment is preceded by its length,
         * except the first one of a blob whose length is given
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The 50 slots must all be filled by the blobs, because the unchecked cast at the end
            // assumes there are no nulls.
            val table = arrayOfNulls<String>(50)
            var count = 0
            // Each triple gives a blob, the length of its first segment, and the key passed to
            // decode for every segment of that blob.
            for ((blob, firstLength, key) in listOf(Triple("", 13, 6), Triple("", 5, 64))) {
                var position = -1
                var length = firstLength
                while (true) {
                    // Starting at -1 makes the first step land on index 0; on later steps the
                    // increment skips the character that held the segment length.
                    position++
                    table[count++] = decode(key, blob.substring(position, position + length))
                    position += length
                    if (position >= blob.length) break
                    // The next segment's length is the code of the character right after the
                    // previous segment.
                    length = blob[position].code
                }
            }
            return table as Array<String>
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A one-character string gets an extra xor with 0x27 before the general step below.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            for (index in chars.indices) {
                // The mask cycles with period seven, so index 9 uses the value at position 2,
                // which is 52; with key 6 the combined value is 6 xor 52 = 50.
                val mask = when (index % 7) {
                    0 -> 57
                    1 -> 125
                    2 -> 52
                    3 -> 96
                    4 -> 65
                    5 -> 29
                    else -> 39
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the canonical instance of each string.
            return String(chars).intern()
        }
    }
}
