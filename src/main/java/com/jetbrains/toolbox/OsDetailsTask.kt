/*
 * Timer task whose run first syncs the reporter's settings from their current state against a new
 * SettingsStore2. It then sends two flagged events in the OS details group, each carrying a fresh
 * createObject() result. The event names come from a small table that is decoded once per class
 * load from two packed blocks, each with its own XOR key.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class OsDetailsTask(private val reporter: DiagnosticsReporter) : TimerTask() {
    override fun run() {
        // Runs before both events, so they are sent only after the settings sync has returned.
        this.reporter.syncSettings(this.reporter.settings.currentState(), SettingsStore2(), true)
        this.reporter.sendFlaggedEvent(SettingsGroupKind.OS_DETAILS_GROUP.id, strings[3], createObject())
        this.reporter.sendFlaggedEvent(SettingsGroupKind.OS_DETAILS_GROUP.id, strings[0], createObject())
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Unpacks the obfuscated string table: two packed blocks with their own keys.
        private fun decodeTable(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var length = packed.length
            var pieceLength = 7
            var position = -1
            var key = 104
            var secondPart = false
            while (true) {
                position++
                result[count++] = decode(key, toChars(packed.substring(position, position + pieceLength)))
                position += pieceLength
                if (position < length) {
                    pieceLength = packed[position].code
                } else if (!secondPart) {
                    packed = ""
                    length = packed.length
                    pieceLength = 7
                    position = -1
                    key = 124
                    secondPart = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 75
                    1 -> 67
                    2 -> 87
                    3 -> 112
                    4 -> 123
                    5 -> 125
                    else -> 61
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
