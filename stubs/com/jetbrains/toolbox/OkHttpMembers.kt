// Stand-ins for the obfuscated members of OkHttp's types (`c.*`: Request.Builder, Request, HttpUrl, OkHttpClient and
// its Builder, Call, Response, ResponseBody, Challenge, FormBody.Builder, RequestBody and MediaType companions),
// okhttp-tls's HandshakeCertificates (`c.b.M4`) and okio's BufferedSink/BufferedSource. OkHttp 4.12.0, okhttp-tls
// and okio do the work; each function hands on to the real member named beside it.
package com.jetbrains.toolbox

import java.net.Proxy
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Challenge
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.tls.HandshakeCertificates
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource

// Request.Builder (c.Kb)
/** `url` */
fun Request.Builder.a(url: String): Request.Builder = url(url)
/** `header`: sets [name], replacing earlier values */
fun Request.Builder.a(name: String, value: String): Request.Builder = header(name, value)
/** `addHeader` */
fun Request.Builder.b(name: String, value: String): Request.Builder = addHeader(name, value)
/** `post` */
fun Request.Builder.a(body: RequestBody): Request.Builder = post(body)
/** `get` */
fun Request.Builder.a(): Request.Builder = get()
/** `build` */
fun Request.Builder.b(): Request = build()

// Request (c.Ka)
/** `newBuilder` */
fun Request.b(): Request.Builder = newBuilder()
/** `url` */
fun Request.d(): HttpUrl = url
/** `headers` */
fun Request.f() = headers

// HttpUrl
/** `host` */
fun HttpUrl.m(): String = host

// OkHttpClient.Builder (c.J5)
/** `proxy` */
fun OkHttpClient.Builder.a(proxy: Proxy?): OkHttpClient.Builder = proxy(proxy)
/** `proxyAuthenticator` */
fun OkHttpClient.Builder.a(authenticator: Authenticator): OkHttpClient.Builder = proxyAuthenticator(authenticator)
/** `callTimeout` */
fun OkHttpClient.Builder.a(timeout: Duration): OkHttpClient.Builder = callTimeout(timeout)
/** `connectTimeout` */
fun OkHttpClient.Builder.b(timeout: Duration): OkHttpClient.Builder = connectTimeout(timeout)
/** `readTimeout` */
fun OkHttpClient.Builder.c(timeout: Duration): OkHttpClient.Builder = readTimeout(timeout)
/** `retryOnConnectionFailure` */
fun OkHttpClient.Builder.a(retry: Boolean): OkHttpClient.Builder = retryOnConnectionFailure(retry)
/** `sslSocketFactory` */
fun OkHttpClient.Builder.a(factory: SSLSocketFactory, trustManager: X509TrustManager): OkHttpClient.Builder =
    sslSocketFactory(factory, trustManager)
/** `build` */
fun OkHttpClient.Builder.C(): OkHttpClient = build()

// OkHttpClient (c.J4)
/** `newCall` */
fun OkHttpClient.a(request: Request): Call = newCall(request)

// Call (c.Jk)
/** `execute` */
fun Call.a(): Response = execute()
/** `enqueue` */
fun Call.a(callback: Callback) = enqueue(callback)
/** `cancel` */
fun Call.b() = cancel()
/** `isCanceled` */
fun Call.c(): Boolean = isCanceled()

// Response (c.Kg)
/** `code` */
fun Response.g(): Int = code
/** `header` */
fun Response.a(name: String): String? = header(name)
/** `challenges` */
fun Response.b(): List<Challenge> = challenges()
/** `request` */
fun Response.d(): Request = request
/** `body` */
fun Response.j(): ResponseBody? = body

// ResponseBody
/** `byteStream` */
fun ResponseBody.b() = byteStream()
/** `source` */
fun ResponseBody.c(): BufferedSource = source()
/** `bytes` */
fun ResponseBody.d(): ByteArray = bytes()

// Challenge
/** `scheme` */
fun Challenge.a(): String = scheme

// FormBody.Builder (c.JO)
/** `add` */
fun FormBody.Builder.a(name: String, value: String): FormBody.Builder = add(name, value)
/** `build` */
fun FormBody.Builder.a(): FormBody = build()

// RequestBody (c.Kc) and MediaType (c.J2): their companions under the static field names
val RequestBody.Companion.a: RequestBody.Companion get() = this
/** `create(MediaType?, String)` */
fun RequestBody.Companion.a(contentType: MediaType?, content: String): RequestBody = content.toRequestBody(contentType)
val MediaType.Companion.g: MediaType.Companion get() = this
/** `get`: parses [mediaType] */
fun MediaType.Companion.a(mediaType: String): MediaType = mediaType.toMediaType()

// HandshakeCertificates.Builder (c.b.M4) and HandshakeCertificates
/** `addPlatformTrustedCertificates` */
fun HandshakeCertificates.Builder.a(): HandshakeCertificates.Builder = addPlatformTrustedCertificates()
/** `addTrustedCertificate` */
fun HandshakeCertificates.Builder.a(certificate: X509Certificate): HandshakeCertificates.Builder =
    addTrustedCertificate(certificate)
/** `build` */
fun HandshakeCertificates.Builder.b(): HandshakeCertificates = build()
/** `trustManager` */
fun HandshakeCertificates.a(): X509TrustManager = trustManager

// okio BufferedSink / BufferedSource
/** `buffer` */
fun BufferedSink.a(): Buffer = buffer
/** `read`: moves up to [byteCount] bytes into [sink], -1 at the end */
fun BufferedSource.b(sink: Buffer, byteCount: Long): Long = read(sink, byteCount)
