/*
 * Turns a link into a launch. After a throttle check it parses the link as a URI and reads its
 * query. It then looks up a project by the channel id, picks the analytics action and metadata
 * key, and resolves an installation through AppController. Parse and resolution failures are
 * logged, shown as errors and end the call, and resolution failures also report a failed usage.
 * Unless the link's host equals a fixed table value, the installation is posted to Dispatcher as a
 * ConnectionOpenTask, which reads its controller and link from this task.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * Opens the given link: parses it, resolves the session through the application controller
 * and hands the launch over to [ConnectionOpenTask].
 *
 * - [appController] the application controller
 * - [link] the link to open
 */
internal class ProtocolLinkTask (val appController: AppController, val link: String) : () -> Unit {

    override fun invoke() {
        // A throttled link is only logged, with no error shown and nothing reported.
        if (appController.isThrottled()) {
            Logger.info(strings[5] + link)
            return
        }
        Logger.debug(strings[15] + link)

        val uri: URI = try {
            // Trimming keeps leading or trailing whitespace from failing the parse.
            URI(link.trim())
        } catch (throwable: Throwable) {
            Logger.debug(throwable, strings[12] + link + strings[0])
            appController.notifier.showError(strings[2] + link)
            return
        }

        val params = uri.parseQuery()
        val channelId = params[strings[3]]
        // A missing channel id is passed as an empty string, so channelName is whatever host()
        // gives for it.
        val channelName = resolveRootPrefix(channelId ?: "")
        // Projects are looked up only when the query names a channel id; otherwise channel stays
        // null.
        val channel = if (channelId != null) {
            appController.projects.findProject(BuildVersion(channelId))
        } else {
            null
        }
        val explicitTarget = params[strings[17]]
        // An explicit target gives one action with no metadata key. Without one, the metadata key
        // depends on whether a project was found.
        val (action, metadataKey) = if (explicitTarget != null) {
            strings[13] to null
        } else {
            strings[1] to if (channel != null) strings[6] else strings[7]
        }

        // Keeps both the installation's id and the whole installation, since ConnectionOpenTask
        // needs each.
        val (idString, session) = try {
            appController.resolveInstallation(
                    link,
                    UrlParts.extractFirstPathSegment(link),
                    explicitTarget
            ).let { it.id to it }
        } catch(e: Throwable) {
            Logger.info(e, strings[4] + link + ' ' + e.message)
            // No installation id is known yet, so the failure is reported under a fixed tool id
            // from the table.
            appController.analytics.reportExtensionUsage(strings[9], action, channelName, metadataKey, false)
            appController.notifier.showError(strings[16] + link + strings[14] + e.message)
            return
        }

        // The check runs after resolution, so a matching link still resolves but no launch is
        // posted.
        if (UrlParts.extractHost(link) == strings[10]) {
            Logger.debug(strings[11])
            return
        }

        // channelId goes in as requestedId so ConnectionOpenTask can spot an id that has no host.
        Dispatcher.post(ConnectionOpenTask(this, session, channel, idString, action, channelName, metadataKey, channelId))
    }

    /** The root of the repository address [id], its host: what the link reports of it; null when it names none. */
    private fun resolveRootPrefix(id: String): String? = VersionFields(id).host()

    companion object {
        private var strings: Array<String> = emptyArray()

        // Decodes the string table, stored in two blocks with their own keys
        init {
            val decoded = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var length = data.length
            // The first block starts with an entry of length 8 and key 61, and the second with 36
            // and 36.
            var chunk = 8
            var pos = -1
            var key = 61
            var secondPart = false
            while (true) {
                pos++
                decoded[count++] = decodeChars(key, xorChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = 36
                pos = -1
                key = 36
                secondPart = true
            }
            strings = decoded as Array<String>
        }

        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // An entry of one char gets an extra XOR before the shared mask.
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 115
                    1 -> 20
                    2 -> 100
                    3 -> 119
                    4 -> 77
                    5 -> 21
                    else -> 83
                }
                // The mask cycles every seven chars: index 9 uses 9 % 7 = 2, so mask 100, and with
                // key 61 the char is XORed with 61 xor 100 = 89.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
