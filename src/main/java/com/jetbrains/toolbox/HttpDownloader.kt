package com.jetbrains.toolbox

import c.J2
import c.J4
import c.J5
import c.JO
import c.Jk
import c.Kb
import c.Kc
import c.Kg
import com.fasterxml.jackson.databind.node.ObjectNode
import d.Nx
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tinylog.kotlin.Logger

class HttpDownloader(private val settings: SettingsFile) {
    private fun buildRequest(url: String, etag: String?, authToken: String?): Kb =
        Kb()
            .a(url)
            .a(
                strings[10],
                SystemPropertyLabel.label
            )
            .a(
                strings[33],
                strings[41]
            )
            .a(
                strings[35],
                strings[24]
            )
            .also { builder ->
                etag?.let {
                    builder.b(
                        strings[11],
                        it
                    )
                }
            }
            .also { builder ->
                authToken?.let {
                    builder.b(
                        strings[43],
                        it
                    )
                }
            }
            .b(
                strings[0],
                strings[36]
            )

    private fun buildClient(): J4 =
        J5()
            .configureProxy()
            .configureTimeouts()
            .applyInterceptors()
            .C()

    private fun J5.configureProxy(): J5 {
        if (settings.proxySettings.isEnabled) {
            a(
                /* proxy */ Proxy(
                    /* type */ Proxy.Type.HTTP,
                    InetSocketAddress(
                        settings.proxySettings.host,
                        settings.proxySettings.port
                    )
                )
            )
            a(
                /* proxyAuthenticator */ ProxyAuthInterceptor(
                    /* env */ settings
                )
            )
        }

        return this
    }

    private fun J5.configureTimeouts(): J5 {
        b(Duration.ZERO)
        c(Duration.ZERO)
        a(Duration.ZERO)

        return a(true)
    }

    private fun J5.applyInterceptors(): J5 {
        settings.listeners.installInto(this)

        return this
    }

    /**
     * Post the given form fields and return the result with the response bytes
     */
    fun fetchWithHeaders(url: String, etag: String?, flushId: Long, progressController: ProgressController, initialHeaders: Map<String, String>, authToken: String?): Pair<DownloadResult, ByteArray> {
        val headers = JO()
        initialHeaders.entries.forEach { (name, value) ->
            headers.a(
                name,
                value
            )
        }

        val request = buildRequest(url = url, etag = etag, authToken = authToken)
            .a(headers.a() as Kc)

        val response = try {
            buildClient()
                .a(request.b())
                .a()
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
     * Post the serialized [body] and return the result with the response bytes
     */
    fun fetchWithRequest(url: String, etag: String?, flushId: Long, progressController: ProgressController, body: ObjectNode): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url = url, etag = etag, authToken = null)
            .a(
                Kc.a.a(
                    /* mediaType */ J2.g.a(strings[6]),
                    /* content */ ObjectCodec.serialize(body)
                )
            )

        val response = try {
            buildClient()
                .a(request.b())
                .a()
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
    private fun Kg.readBody(): ByteArray? {
        val byteArray = try {
            j()?.d()
        } catch (e: Throwable) {
            Logger.warn(
                /* throwable */ e,
                /* message */ strings[9] + d().d()
            )

            return null
        }

        return byteArray
    }

    /**
     * Fetch the response bytes with a GET request
     */
    fun fetchBytes(url: String, etag: String?, flushId: Long, progressController: ProgressController, authToken: String? = null): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url = url, etag = etag, authToken = authToken)
            .a()
            .b()

        val response = try {
            buildClient()
                .a(request)
                .a()
        } catch (e: ConnectException) {
            return ErrorResponse(
                errorDescription = strings[26] +
                        request.d().m() +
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
    suspend fun fetchBytesSuspend(url: String, etag: String?, flushId: Long, progressController: ProgressController, authToken: String? = null): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url = url, etag = etag, authToken = authToken)
            .a()
            .b()

        val response = try {
            val call = buildClient().a(request)

            await(call)
        } catch (e: ConnectException) {
            return ErrorResponse(
                errorDescription = strings[48] +
                        request.d().m() +
                        strings[3]
            ) to ByteArray(0)
        } catch (e: Throwable) {
            return ErrorResponse(
                errorDescription = e.message ?: strings[1]
            ) to ByteArray(0)
        }

        val body = response.j()?.b()?.use { inputStream -> inputStream.readBytes() }
        val result = response.toResult()
        return result to (body ?: ByteArray(0))
    }

    /**
     * Enqueue [call] and suspend until it completes, cancelling the call when the coroutine is cancelled
     */
    private suspend fun await(call: Jk): Kg =
        suspendCancellableCoroutine { continuation ->
            call.a(ContinuationCallback(continuation))
            continuation.invokeOnCancellation { call.b() }
        }

    /**
     * Convert [Kg] to our desired [DownloadResult]
     */
    private fun Kg.toResult(contentLength: Long? = null): DownloadResult =
        when (g()) {
            in 200..299 -> {
                ResponseHeaders(
                    eTag = a(
                        strings[2]
                    ),
                    lastModified = a(
                        strings[28]
                    ),
                    contentRange = null,
                    contentType = null,
                    supportRanges = a(
                        strings[21]
                    )?.let { it != "none" },
                    downloadedSize = contentLength ?: a(
                        strings[13]
                    )?.toLongOrNull() ?: 0L
                )
            }

            304 -> NotModified
            400 -> {
                Logger.trace(
                    /* message */ strings[18] + d().d() + strings[8]
                )
                Logger.trace(
                    /* message */ d().f().toString()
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
                ErrorResponse(
                    errorDescription = d().d().toString() + strings[3]
                )
            }

            500 -> {
                ErrorResponse(
                    errorDescription = strings[16]
                )
            }

            else -> {
                ErrorResponse(
                    errorDescription = strings[40] + g()
                )
            }
        }

    /**
     * Single download attempt, continuing after the [receivedBytes] already present
     */
    private fun downloadAttempt(
        requestBuilder: Kb,
        receivedBytes: Long,
        destinationFile: File,
        flushId: Long,
        progressController: ProgressController
    ): DownloadResult {
        if (flushId != -1L && receivedBytes > flushId) return ErrorResponse(
            errorDescription = strings[38] +
                    receivedBytes +
                    strings[42] +
                    flushId
        )

        if (receivedBytes > 0L) requestBuilder.a(
            strings[34],
            strings[46] + receivedBytes + '-'
        )

        val call = buildClient().a(requestBuilder.b())
        val response = call.a()

        Logger.debug(
            /* message */ strings[4] + response.d().d()
        )

        // Subscription stays registered for the whole transfer and is released afterwards
        progressController.getStartEvents().subscribe { call.b() }.use {
            val source = response.j()?.takeIf { response.g() in 200..299 }?.c() ?: return response.toResult(0L)
            val sink = Nx.a(Nx.a(destinationFile))
            val buffer = sink.a()

            source.use {
                sink.use {
                    while (true) {
                        try {
                            val readCount = source.b(
                                buffer,
                                16384L
                            )
                            sink.flush()
                            if (readCount < 0L) {
                                break
                            }
                            progressController.addProgress(
                                /* length */ readCount
                            )
                            if (progressController.isCancelled()) {
                                call.b()
                                return Cancelled
                            }
                            if (call.c()) {
                                return if (progressController.isCancelled()) {
                                    Cancelled
                                } else {
                                    ErrorResponse(
                                        errorDescription = strings[15]
                                    )
                                }
                            }
                        } catch (e: InterruptedIOException) {
                            call.b()
                            return ErrorResponse(
                                errorDescription = strings[22]
                            )
                        } catch (e: Throwable) {
                            call.b()
                            return ErrorResponse(
                                errorDescription = e.message ?: strings[30]
                            )
                        }
                    }
                }
            }
        }

        return response.toResult(destinationFile.length())
    }

    /**
     * Download file from given [url] to [destinationFile] and update [progressController] with downloaded bytes,
     * retrying failed attempts
     */
    fun download(url: String, destinationFile: File, flushId: Long, progressController: ProgressController): DownloadResult {
        progressController.setProgress(
            /* maxSize */ flushId
        )

        val request = buildRequest(
            /* url */ url,
            /* etag */ null,
            /* authToken */ null
        ).a()

        for (retry in 0 until 20) {
            val response = downloadAttempt(
                /* requestBuilder */ request,
                /* receivedBytes */ destinationFile.length(),
                /* destinationFile */ destinationFile,
                /* flushId */ flushId,
                /* progressController */ progressController
            )
            if (response is ErrorResponse) {
                Logger.debug(
                    /* message */ strings[47] + response.errorDescription + strings[7]
                )
                Thread.sleep(retry * 1000L)
            } else return response
        }

        return ErrorResponse(
            errorDescription = strings[5] +
                    url +
                    strings[12] +
                    20 +
                    strings[44]
        )
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Builds the string table from packed blobs; each segment is preceded by its length,
         * except the first one of a blob whose length is given
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(50)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("", 13, 6), Triple("", 5, 64))) {
                var position = -1
                var length = firstLength
                while (true) {
                    position++
                    table[count++] = decode(key, blob.substring(position, position + length))
                    position += length
                    if (position >= blob.length) break
                    length = blob[position].code
                }
            }
            return table as Array<String>
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            for (index in chars.indices) {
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
            return String(chars).intern()
        }
    }
}
