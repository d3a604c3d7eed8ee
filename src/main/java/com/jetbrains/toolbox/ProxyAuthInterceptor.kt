/*
 * Gives OkHttp proxy credentials when a response asks for authentication. If a challenge uses the
 * expected scheme, the request is retried with a Basic credentials header built from the settings.
 * Otherwise, the proxy host and port are reported through settings.proxyAuthRequests, and null is
 * returned so that OkHttp gives up on the request.
 */
package com.jetbrains.toolbox

import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class ProxyAuthInterceptor : Authenticator {
    private val settings: SettingsFile

    constructor(settings: SettingsFile) {
        this.settings = settings
    }

    override fun authenticate(
        route: Route?,
        response: Response
    ): Request? {

        // Scheme names are compared ignoring case, so any capitalisation of the table entry
        // matches.
        val hasProxyDetails = response.challenges().any {
            it.scheme.equals(strings[3], true)
        }
        return if (hasProxyDetails) {

            addProxyHeader(response.request)
        } else {
            val host = settings.proxySettings.host
            val port = settings.proxySettings.port
            // The published text joins host and port with a colon: host h and port 3128 give
            // "h:3128".
            settings.proxyAuthRequests.publish("$host:$port")
            null
        }
    }

    private fun addProxyHeader(request: Request): Request {
        val user = settings.proxySettings.user
        // With no user name configured, the request is returned without any added header.
        if (user.isEmpty()) {
            return request
        }
        val credentials = Credentials.basic(user, settings.password())
        // header replaces any existing value under the same name, so repeated authentication does
        // not stack credentials.
        return request.newBuilder().header(strings[0], credentials).build()
    }

    companion object {
        private val strings: Array<String>

        // string table decoded in two segments at class load
        init {
            val table = Array(4) { "" }
            var index = 0
            var data = ""
            var length = "".length
            var chunk = 0x13
            var key = 81
            var secondPart = false
            var pos = -1
            // The first piece here is 0x13 (19) characters long, and the second segment starts
            // with length 8 and key 114.
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = "".length
                chunk = 8
                key = 114
                secondPart = true
                pos = -1
            }
            strings = table
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 77
                    1 -> 16
                    2 -> 105
                    3 -> 115
                    4 -> 47
                    5 -> 85
                    else -> 19
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
