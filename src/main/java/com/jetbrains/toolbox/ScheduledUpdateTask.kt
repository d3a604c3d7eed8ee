/*
 * Timer task that asks the app controller to fire a scheduled update only when FileIo reports an
 * unrestricted session, and otherwise logs a debug line; after either branch it asks the
 * controller to remove old builds. Its two debug messages come from a table decoded once when the
 * companion object loads.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import org.tinylog.kotlin.Logger

class ScheduledUpdateTask(private val appController: AppController) : TimerTask() {
    override fun run() {
        Logger.debug(strings[0])
        if (FileIo.isUnrestrictedSession()) {
            this.appController.fireEvent(UpdateTrigger.SCHEDULED_UPDATE)
        } else {
            Logger.debug(strings[1])
        }

        // Sits outside the if, so old builds are removed on every run, including runs where the
        // update event was skipped.
        this.appController.removeOldBuilds(true)
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Unpacks the obfuscated string table.
        private fun decodeTable(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var pieceLength = 31
            var position = -1
            while (true) {
                position++
                result[count++] = decode(57, toChars(packed.substring(position, position + pieceLength)))
                position += pieceLength
                if (position >= length) {
                    break
                }
                pieceLength = packed[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 94
                    1 -> 13
                    2 -> 111
                    3 -> 46
                    4 -> 73
                    5 -> 16
                    else -> 95
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
