/*
 * Lists files in a set of directories and passes each file's absolute path and its parsed
 * properties to a callback. If no directories are given, it uses AppPaths.existingDirs plus one
 * more entry under AppPaths.rootDir, but only if that entry exists. The entry's name is read from
 * fileNames, which the companion fills on first use. The instance holds no state, so DEFAULT is
 * shared.
 */
package com.jetbrains.toolbox

import java.io.File

class ConfigFileScanner private constructor() {

    fun defaultFiles(): List<File> {
        val file = AppPaths.rootDir.resolveChild(fileNames[3])
        // The extra entry is added after the existing directories. If it exists but is not a
        // directory, listFiles returns null for it in scan, so it adds no files.
        return if (file.exists()) AppPaths.existingDirs + file else AppPaths.existingDirs
    }

    fun scan(dirs: List<File> = emptyList(), action: (String, Map<String, String>) -> Unit) {
        val roots = if (dirs.isEmpty()) defaultFiles() else dirs
        for (dir in roots) {
            // java.io.File.listFiles returns null for a non-directory or on an I/O error, and
            // either case counts as empty. The order of files is whatever listFiles gives.
            for (file in dir.listFiles(ExtensionFilter) ?: emptyArray()) {
                // Each file's properties are read completely before action is called for that
                // file.
                val props = file.readProperties()
                action(file.absolutePath, props)
            }
        }
    }

    companion object {
        /** The one scanner; the class keeps no state. */
        val DEFAULT = ConfigFileScanner()

        /**
         * Four slots are filled by two unpack calls. The second call starts where the first one
         * stopped.
         */
        private val fileNames: Array<String> = Array(4) { "" }.also {
            val next = unpack(it, 0, "", 14, 28)
            unpack(it, next, "", 7, 83)
        }

        // Decrypts the length-prefixed segments of an encrypted string pool into target
        private fun unpack(target: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            // Works like the unpack in CachedItemSerializer: length-prefixed segments, with the
            // next free slot returned. Only the constants in prepare and decode differ.
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                target[count++] = decode(key, prepare(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return count
                length = packed[index].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x18).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 35
                    1 -> 107
                    2 -> 86
                    3 -> 117
                    4 -> 62
                    5 -> 104
                    else -> 24
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
