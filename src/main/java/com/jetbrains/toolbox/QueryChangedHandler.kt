/*
 * For each query string, stores one object under the fourth table entry. That object pairs the
 * second entry with the proxy user from the dispatcher's settings file, and the third entry with
 * the query. The four-entry table is decoded once, at class initialisation, from two encoded
 * strings read one after the other. Each string has its own starting length and XOR seed. Unlike
 * the cancel and selection handlers, this one sends no usage report.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class QueryChangedHandler(private val dispatcher: CommandDispatcher) :
    Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(query: String) {
        this.onQueryChanged(query)
    }

    /**
     * The proxy user is read from the settings file on every call rather than cached, so each
     * stored object reflects the value at that moment.
     */
    fun onQueryChanged(query: String) {
        this.dispatcher.storeSetting(strings[3], createObject(strings[1] to this.dispatcher.settingsFile.proxySettings.user, strings[2] to query))
    }

    companion object {
        private val strings: Array<String>

        // Builds the string table from its two encoded parts.
        init {
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 2
            var pos = -1
            // The seed is 6 while the first string is read and 93 for the second; the per-position
            // keys stay the same.
            var seed = 6
            // This flag records that the second string is being read, so running out of it ends
            // the loop instead of switching again.
            var secondPart = false
            while (true) {
                pos++
                decoded[count++] = decode(seed, decodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                // More characters remain, so the character at pos holds the next entry's length,
                // and the loop continues in the same string.
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // This switches to the second string: pos goes back to -1, the first length
                // becomes 8 and the seed becomes 93, while count keeps its place in decoded.
                data = ""
                length = data.length
                chunk = 8
                pos = -1
                seed = 93
                secondPart = true
            }
            // The entries in both strings together must fill all four slots.
            strings = decoded as Array<String>
        }

        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 12
                    1 -> 100
                    2 -> 8
                    3 -> 74
                    4 -> 96
                    5 -> 70
                    else -> 101
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
