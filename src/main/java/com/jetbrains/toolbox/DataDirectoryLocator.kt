/*
 * Finds a writable directory for the current platform and keeps it only if it also appears as an
 * entry in a path-list string, which by default is read from an environment variable. On Linux it
 * tries two locations under AppPaths.rootDir in turn. On macOS it checks one fixed path, and on
 * any other platform the result is null. The lookup runs once during construction, and every child
 * name and path comes from a string table decoded when the companion object is first used.
 */
package com.jetbrains.toolbox

import java.io.File

class DataDirectoryLocator(private val configuredPath: String = System.getenv(strings[3]) ?: "") {

    /**
     * Computed during construction, so it records the file system and configuredPath as they were
     * then and does not follow later changes.
     */
    val directory: String? = resolveDirectory()

    private fun resolveDirectory(): String? {
        val path = if (PlatformInfo2.isLinux) {
            findLocalDirectory()
        } else if (PlatformInfo2.isMac) {
            findFallbackDirectory()
        } else null
        // A directory that was found is still dropped unless it matches a configuredPath entry
        // exactly, so an equivalent path spelled differently gives null.
        return path?.takeIf { isOnPath(it) }
    }

    private fun findLocalDirectory(): String? {
        val primary = AppPaths.rootDir.resolveChild(strings[4])
        if (isWritableDirectory(primary)) {
            return primary.canonicalPath
        }
        // This is reached only when the primary child is missing, is not a directory or cannot be
        // written.
        val fallback = AppPaths.rootDir.resolveChild(strings[1]).resolveChild(strings[0])
        return fallback.takeIf { isWritableDirectory(it) }?.canonicalPath
    }

    private fun findFallbackDirectory(): String? {
        val path = strings[2]
        return path.takeIf { isWritableDirectory(File(it)) }
    }

    private fun isWritableDirectory(file: File): Boolean = file.isDirectory && file.canWrite()

    /**
     * Entries are split on ';' on Windows and ':' elsewhere, then compared by plain string
     * equality with no trimming or normalising.
     */
    private fun isOnPath(path: String): Boolean = configuredPath.split(if (PlatformInfo2.isWindows) ';' else ':').contains(path)

    companion object {
        private val strings: Array<String> = ArrayList<String>().apply {
            unpack("", '\u0003', 81)
            unpack("", '\u0003', 71)
        }.toTypedArray()

        // Splits a blob of length-prefixed chunks and decodes each chunk with the given key
        private fun MutableList<String>.unpack(blob: String, firstLength: Char, key: Int) {
            var index = -1
            var length = firstLength.toInt()
            while (true) {
                index++
                add(decode(key, prepare(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) return
                length = blob[index].toInt()
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get this extra XOR before the positional pass. Longer
            // chunks reach decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The masks repeat every seven positions, so characters 0 and 7 of a chunk are
                // combined with the same value.
                val mask = when (i % 7) {
                    0 -> 34
                    1 -> 39
                    2 -> 1
                    3 -> 13
                    4 -> 99
                    5 -> 29
                    else -> 44
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
