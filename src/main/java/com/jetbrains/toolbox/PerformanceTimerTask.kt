/*
 * Timer task that throttles performance reporting. A run reports and sends one event in the
 * performance group only when at least five minutes have passed since the reporter's
 * lastUpdateCheck, and then it stamps that field. Timer ticks that come more often than that do
 * nothing in between.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceTimerTask(private val reporter: DiagnosticsReporter) : TimerTask() {
    override fun run() {
        // 1000 * 60 * 5 = 300000 ms; if the last check was at T, a run at T plus 4 min 59 s skips,
        // while a run at exactly T plus 5 min reports, because the comparison is inclusive.
        if (Instant.now() >= this.reporter.lastUpdateCheck.plusMillis(1000L * 60L * 5L)) {
            this.reporter.reportPerformance(false, false)
            this.reporter.sendEvent(ReportGroup.PERFORMANCE_GROUP.id, strings[1])
            // Stamped after the report and the event, so the next five-minute window counts from
            // when they finished, not from when this run began.
            this.reporter.lastUpdateCheck = Instant.now()
        }
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Unpacks the obfuscated string table.
        private fun decodeTable(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var pieceLength = 13
            var position = -1
            while (true) {
                position++
                result[count++] = decode(29, toChars(packed.substring(position, position + pieceLength)))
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
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 10
                    1 -> 68
                    2 -> 62
                    3 -> 92
                    4 -> 35
                    5 -> 88
                    else -> 9
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
