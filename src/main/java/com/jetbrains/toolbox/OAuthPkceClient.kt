/*
 * Runs an OAuth authorization-code flow with PKCE. buildAuthorizationUrl creates a fresh state and
 * code verifier and returns the URL. finishAuthorization checks the callback's state and error
 * fields and exchanges the code. refreshToken posts a refresh request. Both exchanges go through
 * postTokenRequest, which calls the overridable requestToken and turns the relative expiry into an
 * absolute epoch-second value. State and verifier live in instance fields, so
 * buildAuthorizationUrl must run before finishAuthorization on the same instance, and every
 * parameter name comes from a string table decoded once when the class loads.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.tinylog.kotlin.Logger

open class OAuthPkceClient(
    val clientId: String,
    private val redirectUri: String,
    private val responseType: String,
    private val scopes: List<String>,
    private val tasks: AppStore
) {
    /**
     * Both start empty and are set by buildAuthorizationUrl; finishAuthorization compares against
     * state and sends codeVerifier, so they belong to one flow at a time.
     */
    private var state: String = ""
    private var codeVerifier: String = ""

    /**
     * Builds the authorization URL, regenerating the state and the code verifier.
     */
    fun buildAuthorizationUrl(): String {
        regenerateState()
        val challenge = computeCodeChallenge()

        // Scopes are joined with single spaces, and all values are appended exactly as given.
        return clientId + strings[40] + redirectUri + strings[6] + responseType + strings[36] + state +
            strings[17] + scopes.joinToString(" ") + strings[13] + challenge + strings[18]
    }

    /**
     * Handles the callback redirect after user authorization and exchanges it for a token.
     */
    fun finishAuthorization(downloader: HttpDownloader, callbackUri: String): ObjectNode {
        val params = URI(callbackUri).parseQuery()
        val returnedState = params[strings[51]]
        // A mismatch against the state from the last built URL stops the flow before any error or
        // code field is read.
        if (returnedState != state) {
            fail(
                strings[57] + state + strings[37] + returnedState + "`"
            )
        }
        // After a successful check a new state replaces the old one, so a second callback carrying
        // the same value no longer matches.
        regenerateState()

        val error = params[strings[12]]
        if (!error.isNullOrEmpty()) {
            fail(
                params[strings[29]] + strings[28] + params[strings[38]]
            )
        }

        // A missing code makes checkNotNull throw IllegalStateException.
        val code = checkNotNull(params[strings[52]]) { strings[1] }
        return postTokenRequest(
            downloader,
            mapOf(
                strings[41] to strings[35],
                strings[56] to responseType,
                strings[24] to redirectUri,
                strings[27] to codeVerifier,
                strings[8] to code,
                strings[47] to state
            )
        )
    }

    /**
     * Refreshes the access token using the refresh token stored in the given data.
     */
    fun refreshToken(downloader: HttpDownloader, data: ObjectNode): ObjectNode {
        return postTokenRequest(
            downloader,
            mapOf(
                strings[26] to strings[21],
                strings[22] to responseType,
                strings[14] to redirectUri,
                strings[48] to data.get(strings[48]).optString()
            )
        )
    }

    protected open fun requestToken(
        downloader: HttpDownloader,
        url: String,
        params: Map<String, String>
    ): ObjectNode {
        // The task is released in finally, whether the fetch returns or throws.
        val job = tasks.createTask(strings[58], InstallState.INFERIOR)
        val result = try {
            downloader.fetchWithHeaders(url, null, -1L, job, params, null)
        } catch (e: Throwable) {
            val s = strings[30] + e.message
            Logger.info(s)
            fail(s)
        } finally {
            job.release()
        }

        val response = result.first
        val responseBody = result.second
        // An error response throws before the body is parsed.
        if (response is ErrorResponse) {
            throw IllegalStateException(strings[25] + response.error)
        }
        return try {
            responseBody.deserialize(
                strings[49]
            )
        } catch (e: Throwable) {
            fail(strings[3] + strings[16] + e.message, e)
        }
    }

    private fun regenerateState() {
        Logger.trace(strings[54])
        state = UUID.randomUUID().toString()
    }

    fun computeCodeChallenge(): String {
        // 64 random bytes encode to an 86-character unpadded base64url verifier, and the challenge
        // is the digest of its UTF-8 bytes encoded the same way; calling this again replaces the
        // verifier that finishAuthorization will send.
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        val digest = MessageDigest.getInstance(strings[31])
        val hash = digest.digest(codeVerifier.toByteArray(Charsets.UTF_8))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).trimEnd(*charArrayOf())
    }

    private fun postTokenRequest(
        downloader: HttpDownloader,
        formFields: Map<String, String>
    ): ObjectNode {
        val responseMap = requestToken(
            downloader,
            (clientId + strings[4]) + strings[34],
            formFields
        )

        if (responseMap.hasKey(strings[15])) {
            throw IllegalStateException(strings[2] + responseMap.get(strings[15]).optString())
        }

        // The relative lifetime becomes an absolute expiry: at epoch second 1,000,000 with a value
        // of 3600 the stored field is 1,003,600.
        val expiresIn = responseMap.get(strings[10]).optInt(0)
        responseMap.remove(strings[43])
        responseMap.put(strings[39], Instant.now().epochSecond + expiresIn)

        return responseMap
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two chunks of length-prefixed entries, each with its own key.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(59)
            // The first chunk returns the next free slot, so the second chunk continues filling
            // the same 59-entry array.
            val next = decodeChunk("", 3, 61, result, 0)
            decodeChunk("", 43, 31, result, next)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeChunk(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            // Each entry's length is the code of the character just after the previous entry; with
            // firstLength 3 the first entry is characters 0 to 2 and the char at position 3 gives
            // the next length, and the loop ends once pos reaches the end of the data.
            while (true) {
                out[index++] = xorDecode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return index
                }
                length = data[pos].toInt()
                pos++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-character entries get an extra xor with 0x18 before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x18).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                // The mask repeats every 7 positions and is combined with the chunk key, so the
                // same character decodes differently at different positions.
                val mask = when (j % 7) {
                    0 -> 12
                    1 -> 15
                    2 -> 12
                    3 -> 111
                    4 -> 61
                    5 -> 91
                    else -> 24
                }
                chars[j] = (chars[j].toInt() xor (key xor mask)).toChar()
            }
            // Interning lets identical decoded entries share one String instance.
            return String(chars).intern()
        }
    }
}
