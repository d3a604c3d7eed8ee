/*
 * Logs when another entry carries the same version string as this one, and adds a warning if the
 * path in that entry's map exists on disk. It is called with the other entry's name and its
 * property map. The two map keys come from a table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class ExistingFileWarner(
    private val name: String,
    private val currentVersion: String
) : (String, Map<String, String>) -> Unit {
    companion object {
        // Message texts are stored encoded and decoded once when the class loads.
        private val messages: Array<String> = run {
            val result = Array(8) { "" }
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 8
            var offset = -1
            var key = 6
            var lastBlock = false
            while (true) {
                offset++
                result[count++] = decode(key, unmask(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = packed[offset].code
                    continue
                }
                // The second block has its own start length and key; lastBlock lets it load only
                // once.
                if (lastBlock) break
                packed = ""
                length = packed.length
                chunk = 4
                offset = -1
                key = 34
                lastBlock = true
            }
            result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 63
                    1 -> 57
                    2 -> 74
                    3 -> 125
                    4 -> 72
                    5 -> 54
                    else -> 33
                }
                // With key 6 at index 0 the mask is 6 xor 63 = 57.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(otherName: String, map: Map<String, String>) {
        // Entries with this instance's own name are skipped, and a missing version key never
        // matches because currentVersion is non-null.
        if (otherName != name && map[messages[3]] == currentVersion) {
            Logger.info("${messages[4]}$currentVersion${messages[5]}$otherName")
            val path = map[messages[6]]
            // The warning is logged only when the path exists; the info line above is logged
            // either way.
            if (File(path ?: "").exists()) {
                Logger.warn("${messages[2]}$path${messages[7]}")
            }
        }
    }
}
