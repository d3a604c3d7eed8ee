/*
 * Refuses to proceed when a running process still refers to an install path, and on Windows, for
 * non-portable installs, moves the target aside and returns the new path for the caller to work
 * on. prepareTarget picks the check by platform: macOS and Linux hand path variants to
 * ProcessTools, while Windows substring-matches running process paths; any hit ends in fail with a
 * message from the companion's string table. That table is built once, when the class is loaded,
 * by XOR-decoding chunks with a position-based mask and a key that changes for the second source.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class PathGuard {
    /**
     * Returns filePath unchanged except on Windows with a non-portable install, where it returns
     * the moved path; a detected process or a failed move ends in fail instead.
     */
    fun prepareTarget(filePath: String, isPortable: Boolean): String {
        if (PlatformInfo2.isMac) {
            // nonEmpty drops empty variants but keeps duplicates, so an already canonical path is
            // passed twice.
            if (ProcessTools.isMatchedByCommand(nonEmpty(filePath,
                            File(filePath).canonicalPath,
                            File(filePath).path))) {
                Logger.debug(strings[6])
                fail(strings[1])
            }
        }
        if (PlatformInfo2.isLinux) {
            // Linux passes absolutePath where macOS passes path, alongside the raw and canonical
            // forms.
            if (ProcessTools.scanForMatches(nonEmpty(filePath,
                            File(filePath).canonicalPath,
                            File(filePath).absolutePath))) {
                Logger.debug(strings[7])
                fail(strings[5])
            }
        }
        if (PlatformInfo2.isWindows) {
            // This is a substring test, so a target "C:\App" also matches a process running from
            // "C:\App2\x.exe".
            if (FileIo.runningProcessPaths().any { it.contains(filePath) }) {
                Logger.debug(strings[7])
                fail(strings[4])
            }
            if (!isPortable) {
                // The millisecond timestamp suffix keeps repeated moves of the same target from
                // colliding.
                val newPath = filePath + strings[11] + Instant.now().toEpochMilli()
                try {
                    File(filePath).moveFile(File(newPath), false)
                    return newPath
                } catch (thr: Throwable) {
                    // Both source and destination are logged before failing, so a failed move can
                    // be traced.
                    Logger.debug(strings[2] + filePath + strings[3] + newPath + strings[13])
                    fail(strings[4])
                }
            }
        }
        return filePath
    }

    /**
     * Keeps the argument order and drops only zero-length strings.
     */
    private fun nonEmpty(vararg values: String): List<String> {
        return values.filter { it.isNotEmpty() }
    }

    companion object {
        /**
         * Indexed by position; every index used here must stay below the table size of 14.
         */
        private val strings: Array<String>

        /**
         * Each pass decodes one chunk, and the character right after it gives the next chunk's
         * length; when the first source runs out, state resets to a second source with key 63, and
         * running out again ends the loop.
         */
        init {
            // Decodes the encrypted string table.
            val table = arrayOfNulls<String>(14)
            var index = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u0017'.code
            var offset = -1
            outer@ while (true) {
                var key = 88
                offset++
                var chunk = encoded.substring(offset, offset + chunkLength)
                var secondPart = false
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    if (secondPart) {
                        table[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                            continue@outer
                        }
                        encoded = ""
                        length = "".length
                        chunkLength = '\u0017'.code
                        offset = -1
                    }
                    key = 63
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength)
                    secondPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Only single-character chunks get the extra XOR with 0x5d before decode; longer chunks
         * pass through unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask cycles every seven characters; position 8 gives 8 % 7 = 1, mask 58, so
                // with key 88 that character is XORed with 88 xor 58 = 98.
                val mask = when (position % 7) {
                    0 -> 50
                    1 -> 58
                    2 -> 127
                    3 -> 62
                    4 -> 24
                    5 -> 55
                    else -> 93
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
