/*
 * Dispatches incoming URI strings by scheme, host and path. Input that cannot be parsed is logged
 * and dropped, and a scheme other than the expected one ends handling. For the expected host, one
 * exact path goes to the link handler and one prefix starts a UriOpenAction on TaskRunner. A third
 * prefix covers two exact paths that apply ShowWindowAction or HideWindowAction to the settings
 * file, then log and notify. Any other host is passed whole to appManager.showMessage.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

class UriRouter(private val appManager: ToolboxAppManager, private val linkHandler: UriRouter2, private val settingsFile: SettingsFile, private val navigator: SessionManager, private val notifier: Notifier) {
    fun handleUri(uri: String){
        val parsed: URI
        // The URI constructor throws on malformed input; the catch logs the message and returns,
        // so handling stops there.
        try {
            parsed = URI(uri)
        } catch (t: Throwable) {
            Logger.info(strings[10] + t.message)
            return
        }

        if (parsed.scheme != strings[0]) {
            Logger.debug(strings[7] + parsed.scheme)
            return
        }

        if (parsed.host == strings[1]) {
            if (parsed.path == strings[6]) {
                linkHandler.openUri(uri)
                return
            }

            // This is checked after the exact-path match, so that path still goes to the link
            // handler even if it also begins with this prefix.
            if (parsed.path.startsWith(strings[20])) {
                TaskRunner.runAsync(UriOpenAction(this, uri))
                return
            }

            if (parsed.path.startsWith(strings[13])) {
                // Under this prefix, a path matching neither exact value falls through to the
                // return with no action.
                if (parsed.path == strings[5]) {
                    settingsFile.mutate(ShowWindowAction)
                    Logger.debug(strings[18])
                    notifier.showInfo(strings[17])
                }
                if (parsed.path == strings[2]) {
                    settingsFile.mutate(HideWindowAction)
                    Logger.debug(strings[16])
                    notifier.showInfo(strings[12])
                }
            }
            return
        }

        // This is reached only when the scheme matched but the host did not, which includes a URI
        // with no host.
        appManager.showMessage(uri)
    }

    companion object {

        private val strings: Array<String>

        @JvmStatic
        fun navigatorOf(router: UriRouter): SessionManager {
            return router.navigator
        }

        @JvmStatic
        fun notifierOf(router: UriRouter): Notifier {
            return router.notifier
        }

        init {
            // The table is stored in two parts of length-prefixed segments, each part with its own key
            val sarr = arrayOfNulls<String>(21)
            var first = 0
            var source = ""
            var stringLength = source.length
            var idx = -1
            var intIndex = 9
            var key = 20
            var lastPart = false
            outer@ while (true) {
                val xor = source.substring(++idx, idx + intIndex).toCharArray()
                if (xor.size < 2) {
                    xor[0] = (xor[0].code xor 0x79).toChar()
                }
                run {
                    var i = 0
                    while (i < xor.size) {
                        xor[i] = (xor[i].code xor key xor when (i % 7) {
                            0 -> 0x7f
                            1 -> 0x3b
                            2 -> 0x07
                            3 -> 0x60
                            4 -> 0x09
                            5 -> 0x23
                            else -> 0x79
                        }).toChar()
                        ++i
                    }
                }
                sarr[first++] = String(xor).intern()
                idx += intIndex
                if (idx < stringLength) {
                    intIndex = source[idx].code
                    continue@outer
                }
                if (lastPart) {
                    break
                }
                source = ""
                stringLength = source.length
                intIndex = 15
                idx = -1
                key = 111
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = sarr as Array<String>
        }
    }

}
