/*
 * Tracks the user's signed-in account sessions: each entry (credentials plus account data) is kept
 * in one JSON object in the settings keychain, keyed by account id, and the selected id lives in
 * the settings state. createSession must run first, because activate and the token refresh in
 * loadEntry both use the lateinit session client. activate turns an authorization callback into a
 * new entry, and login switches to a stored one. Both then fetch a service token into
 * PropertyStore under keyName and call refresh, which loads the selected entry and requests
 * account info. Changes reach subscribers through stateChannel (Connected or Disconnected) and
 * loginEvents (a success flag with a message).
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Manages the user's User Account and responsible for login for it.
 */
class SessionManager(
    private val tasks: AppStore,
    private val settings: SettingsFile,
    private val keyName: String = strings[19]
) {

    /**
     * OAuth client used to authorize and refresh the stored sessions
     */
    private lateinit var session: OAuthPkceClient

    /**
     * Last account info fetched by refresh. It is compared by value so Connected is published only
     * when the info changes, and reset empties it so Disconnected is published once.
     */
    private var userInfo: ObjectNode = buildObject()
    /**
     * Outcome of activate: true with a message built from the user name and id, or false with a
     * fixed message.
     */
    private val loginResults = StateHolder<Pair<Boolean, String>>()
    private val updates = StateHolder<Unit>()
    private val _stateChannel = StateHolder<SessionState>()

    val loginEvents: StateFlow<Pair<Boolean, String>>
        get() = loginResults.subscribable

    val stateChannel: StateFlow<SessionState>
        get() = _stateChannel.subscribable

    /**
     * The base URL used for the account API calls
     */
    private val basePath: String
        get() = strings[38]

    private val productCode: String
        get() = strings[33]

    /**
     * Creates the OAuth client used to make authenticated API calls
     */
    fun createSession() {
        // loadClientId downloads on every call, and each call replaces the previous client.
        session = OAuthPkceClient(loadClientId(), productCode, strings[27], AuthDefaults.scopes, tasks)
    }

    /**
     * Passes the session's domain to the installer; failures are only logged
     */
    fun provideSession(installer: InstallerBase) {
        try {
            // Any exception, whether from building the URL or from the installer's check, is
            // logged and swallowed.
            installer.checkPathAllowed(session.buildAuthorizationUrl())
        } catch (e: Throwable) {
            Logger.info(e)
        }
    }

    /**
     * Cleans the application's cached data
     */
    fun reset() {
        // Clears the stored service token, writes empty objects to the keychain and to the store
        // items, and then clears the selection.
        PropertyStore.remove(keyName)
        settings.keychain.write(strings[8], buildObject())
        settings.setItems(buildObject())
        settings.mutate { it.selectedId = "" }
        // Guarding on non-empty info means repeated resets publish Disconnected only once.
        if (!userInfo.isEmpty()) {
            userInfo = buildObject()
            _stateChannel.publish(SessionState.Disconnected)
        }
    }

    /**
     * Switches to the given stored entry and stores its token; restores the previous selection on failure
     */
    fun login(id: String) {
        // The selection is changed before loading because refresh reads selectedId from settings.
        // On any failure the previous selection is restored and the exception is rethrown.
        val previousId = settings.currentState().selectedId
        settings.mutate { it.selectedId = id }

        val downloader = HttpDownloader(settings)

        try {
            // loadEntry may refresh expired credentials and rewrite the keychain before the
            // service token is fetched.
            storeToken(downloader, loadEntry(downloader, id).get(strings[55]).asObject())
            refresh()
        } catch (e: Throwable) {
            settings.mutate { it.selectedId = previousId }
            throw e
        }
    }

    /**
     * Completes the authorization, stores the new entry with its token and publishes the login result
     */
    fun activate(callbackUri: String) {
        // Without a created session the callback cannot be completed, so fail is called with a
        // fixed message.
        if (!::session.isInitialized) {
            fail(strings[11])
        }
        val downloader = HttpDownloader(settings)

        try {
            val token =
                session.finishAuthorization(downloader, callbackUri)
            val data = sendSessionRequest(downloader, token)

            // The new entry is set under the account's id, so a repeat login with the same id
            // replaces its token and data instead of adding a second entry.
            val entries = readStored()
            val id = data.get(strings[21]).optString()
            val userName = data.get(strings[18]).optString()
            entries.set<JsonNode>(
                id,
                createObject(
                    strings[43] to token,
                    strings[20] to data
                )
            )
            // The updated entries are written to the keychain first and then mirrored into the
            // settings items.
            settings.keychain.write(strings[5], entries)

            settings.setItems(entries)

            storeToken(downloader, token)
            // The selection is set only after the service token is stored, and refresh relies on
            // it.
            settings.mutate { it.selectedId = id }

            refresh()

            loginResults.publish(true to (strings[41] + userName + strings[16] + id + ')'))
        } catch (e: Throwable) {
            // Any step failing publishes false. If it fails after the keychain write, the new
            // entry is already saved.
            val message = if (e.message != null) e.message!! else strings[49]
            Logger.warn(e, message)
            loginResults.publish(false to strings[14])
            fail(message)
        }
    }

    /**
     * Loads the selected entry, refreshing its credentials if they have expired, and requests
     * account info with them. Connected is published only when the result differs from the held
     * info. An empty selection reaches loadEntry's first check.
     */
    fun refresh() {
        val downloader = HttpDownloader(settings)
        val userInfo = sendRequest(downloader, loadEntry(downloader, settings.currentState().selectedId).get(strings[55]).asObject())

        if (this.userInfo != userInfo) {
            this.userInfo = userInfo
            _stateChannel.publish(SessionState.Connected)
        }
    }

    /**
     * Reloads the stored entries into the store
     */
    fun saveState() {
        settings.setItems(readStored())
    }

    /**
     * Joins two credential fields with a single space to form the header value.
     */
    private fun authorizationHeader(credentials: ObjectNode): String =
        credentials.get(strings[39]).optString() + ' ' + credentials.get(strings[29]).optString()

    /**
     * Checks run in order: the id is non-empty, the store is non-empty, and the id is present.
     * Each failure calls fail with its own message.
     */
    private fun loadEntry(downloader: HttpDownloader, id: String): ObjectNode {
        if (id.isEmpty()) {
            fail(strings[9])
        }

        val entries = readStored()

        if (entries.isEmpty()) {
            fail(strings[35])
        }

        if (!entries.hasKey(id)) {
            fail(strings[44] + id + strings[52])
        }

        val entry = entries.get(id).asObject()

        val config = entry.get(strings[55]).asObject()
        // The expiry is compared with the current epoch second. For example, a stored 1700 against
        // a now of 1800 triggers a refresh, and a value equal to now also counts as expired.
        val expiresIn = config.get(strings[12]).optLongFromInt(0)
        val now = Instant.now().epochSecond
        // Refresh the stored token once it has expired
        if (expiresIn <= now) {
            Logger.info(strings[59] + id + strings[48])
            if (!::session.isInitialized) {
                fail(strings[60])
            }

            try {
                val response = session.refreshToken(
                    downloader,
                    config
                )

                // The refreshed credentials replace the entry's stored ones, and the whole entry
                // set is written back, so later loads reuse them until they expire.
                entry.set<JsonNode>(strings[55], response)
                entries.set<JsonNode>(id, entry)
                settings.keychain.write(strings[5], entries)
                settings.setItems(entries)
            } catch (e: Throwable) {
                // The wrapped failure keeps the original exception as its cause.
                fail(strings[34] + (e.message ?: ""), e)
            }
        }

        return entry
    }

    private fun readStored(): ObjectNode {
        val jsonString = settings.keychain.read(strings[5])

        // The keychain value is parsed on every call with no caching, so callers always see the
        // latest writes.
        return ObjectCodec.fromString(jsonString)
    }

    /**
     * Requests the information related to User Account through API
     */
    private fun sendRequest(downloader: HttpDownloader, credentials: ObjectNode): ObjectNode {
        // A hidden task tracks the download and is released right after the fetch, before the
        // result is checked.
        val task = tasks.createTask(strings[36], InstallState.HIDDEN)

        // The endpoint is basePath plus a fixed suffix. The request passes null and -1 along with
        // the authorization header.
        val userInfoEndpoint = "${basePath}${strings[58]}"
        val (downloadResult, body) = downloader.fetchBytes(
            userInfoEndpoint,
            null,
            -1,
            task,
            authorizationHeader(credentials)
        )
        task.release()

        if (downloadResult is ErrorResponse) {
            fail(strings[24] + downloadResult.error)
        }
        return body.deserialize(strings[1])
    }

    /**
     * Requests the session information related to User Account through API
     */
    private fun sendSessionRequest(downloader: HttpDownloader, credentials: ObjectNode): ObjectNode {
        val task = tasks.createTask(strings[22], InstallState.HIDDEN)

        // Unlike the other requests, this endpoint is built from the session's clientId rather
        // than basePath.
        val sessionEndpoint = session.clientId + strings[30]
        val (downloadResult, body) = downloader.fetchBytes(
            sessionEndpoint,
            null,
            -1,
            task,
            authorizationHeader(credentials)
        )
        task.release()

        if (downloadResult is ErrorResponse) {
            fail(strings[45] + downloadResult.error)
        }
        return body.deserialize(strings[32])
    }

    /**
     * Gets the secure value required for accessing the API as an authenticated user
     */
    private fun fetchToken(downloader: HttpDownloader, credentials: ObjectNode): String {
        val task = tasks.createTask(strings[3], InstallState.HIDDEN)

        val serviceEndpoint = "${basePath}${strings[28]}"
        val (downloadResult, body) = downloader.fetchBytes(
            serviceEndpoint,
            null,
            -1,
            task,
            authorizationHeader(credentials)
        )
        task.release()

        if (downloadResult is ErrorResponse) {
            // The failure message includes the response body decoded as UTF-8.
            fail(strings[37] + downloadResult.error + strings[61] + body.toString(Charsets.UTF_8))
        }
        val token = body.deserialize(strings[57])
        val type = token.get(strings[46]).asText()
        // The token type must equal an expected constant, otherwise fail is called. The returned
        // value is a different field read as text.
        if (type != strings[54]) {
            fail(strings[2] + body)
        }
        return token.get(strings[13]).asText()
    }

    /**
     * Stores the secure value required for accessing API requests
     */
    private fun storeToken(downloader: HttpDownloader, credentials: ObjectNode) {
        PropertyStore.save(keyName, fetchToken(downloader, credentials))
    }

    /**
     * Downloads and decodes the value used to create the session, falling back to a default value on failure
     */
    private fun loadClientId(): String {
        val downloader = HttpDownloader(settings)

        val task = tasks.createTask(strings[6], InstallState.HIDDEN)

        // The download passes a 10240 limit and sends no authorization header.
        val (downloadResult, response) = downloader.fetchBytes(
            strings[15],
            null,
            10240L,
            task
        )
        task.release()

        // A download error or a decoding exception both lead to the fixed fallback value returned
        // below.
        if (downloadResult !is ErrorResponse) {
            try {
                val clientId = decodeKey(response)
                Logger.debug(strings[25] + clientId + strings[17])
                return clientId
            } catch (e: Throwable) {
                Logger.info(e, e.message ?: strings[31])
            }
        }

        Logger.info(strings[23])
        return strings[47]
    }

    companion object {
        /**
         * The table is built once when the companion object initializes, and every string index in
         * the class refers to it.
         */
        private val strings: Array<String> = unpackStrings()

        fun decodeKey(bytes: ByteArray): String = String(bytes, Charsets.UTF_8).trim()

        private fun unpackStrings(): Array<String> {
            // There are 62 slots, and count advances once per decoded chunk across all segments.
            val result = arrayOfNulls<String>(62)
            var count = 0
            // Each packed segment holds length-prefixed chunks; the first chunk's length and the key are given
            val segments = arrayOf(Triple("", 12, 60), Triple("", 30, 14))
            // For each segment, a chunk of the current length is decoded and the position
            // advances. If data remains, the next character's code gives the following chunk's
            // length. For example, with a first length of 12, characters 0 to 11 form chunk one,
            // and the character at 12 gives length n for characters 13 to 12+n.
            for ((packed, firstLength, key) in segments) {
                var position = 0
                var length = firstLength
                while (true) {
                    result[count++] = decrypt(key, toChars(packed.substring(position, position + length)))
                    position += length
                    if (position >= packed.length) {
                        break
                    }
                    length = packed[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Single-character chunks get an extra xor with 9 before the shared decrypt step.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask depends on the index mod 7, so the pattern repeats every seven
                // characters. For example, index 8 uses mask 20.
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 20
                    2 -> 109
                    3 -> 49
                    4 -> 97
                    5 -> 15
                    else -> 9
                }
                // Each character is xored with the segment key combined with the mask. The result
                // is interned, so equal strings share one instance.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
