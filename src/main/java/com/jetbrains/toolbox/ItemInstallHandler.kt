/*
 * Handles the uninstall step for an app. It passes the app's links to a callback unless the
 * install manager reports another active version with the same id. Log texts and the action name
 * come from a companion table that is filled once. Apart from that table the handler keeps no
 * state, so each decision depends only on the context and the provider's current install list.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

class ItemInstallHandler(
    private val provider: AppInstallManager,
    private val callback: (App, ObjectNode) -> Unit
) : ToolboxActionBase() {
    companion object {
        private val strings: Array<String> = ArrayList<String>(7).also {
            unpack("", 31, 97, it)
            unpack("", 7, 97, it)
        }.toTypedArray()

        private fun xorDecode(key: Int, text: CharArray): String {
            for (i in text.indices) {
                val p = i % 7
                val pk = when (p) {
                    0 -> 20
                    1 -> 87
                    2 -> 76
                    3 -> 45
                    4 -> 5
                    5 -> 32
                    else -> 20
                }
                val k = key xor pk
                text[i] = (text[i].code xor k).toChar()
            }
            return String(text).intern()
        }

        private fun s(text: String, key: Int): String {
            val chars = text.toCharArray()

            if (chars.size < 2) chars[0] = (chars[0].code xor 20).toChar()
            return xorDecode(key, chars)
        }

        // The blob holds length-prefixed chunks; each chunk is decoded into one string.
        private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var start = 0
            var length = firstLength
            while (true) {
                into.add(s(blob.substring(start, start + length), key))
                start += length
                if (start >= blob.length) return
                length = blob[start].code
                start++
            }
        }
    }

    /**
     * Index 6 must exist, so together the two unpack calls have to produce at least seven strings.
     */
    override val name: String get() = strings[6]

    override fun uninstall(context: Context) {
        val app = context.app()
        val links = app.links
        // If there are no links there is nothing to pass on, so the method returns without logging
        // or calling the callback.
        if (links.isEmpty()) return
        for (installed in provider.getInstalled()) {
            // An active install with the same id but a different version means another copy is
            // still in use, so the links are kept. A same-version or inactive entry does not block
            // the callback.
            if (installed.id == context.id && installed.version != context.version && installed.isActive()) {
                Logger.debug(strings[2] + context.id)
                return
            }
        }
        Logger.debug(strings[1] + context.id + strings[0])
        callback(app, links)
    }
}
