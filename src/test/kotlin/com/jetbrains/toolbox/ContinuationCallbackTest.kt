/*
 * Bridges an OkHttp call into a coroutine and checks both outcomes: a local HTTP server tests that
 * the response resumes the caller, and a port with no listener tests that the connection failure
 * is thrown as an IOException.
 */
package com.jetbrains.toolbox

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The suspend fetch of [HttpDownloader] waits for its call through [ContinuationCallback]. */
class ContinuationCallbackTest {
    private fun await(url: String): Response = runBlocking {
        val call = OkHttpClient().newCall(Request.Builder().url(url).build())
        // runBlocking stays suspended here until ContinuationCallback resumes the continuation
        // with a response or an exception.
        suspendCancellableCoroutine { continuation ->
            call.enqueue(ContinuationCallback(continuation))
            // If the waiting coroutine is cancelled, the HTTP call is cancelled with it.
            continuation.invokeOnCancellation { call.cancel() }
        }
    }

    @Test
    fun `the response resumes the waiting coroutine`() {
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/feed") { exchange ->
            val body = "catalog".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            await("http://127.0.0.1:${server.address.port}/feed").use { response ->
                assertEquals(200, response.code)
                assertEquals("catalog", response.body!!.string())
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a failed connection is thrown in the waiting coroutine`() {
        // The socket closes as soon as its port is read, so nothing listens there and the
        // connection is refused.
        val port = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertThrows<IOException> { await("http://127.0.0.1:$port/feed") }
    }
}
