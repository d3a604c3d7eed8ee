/*
 * Resolves an item's selected file and hands its absolute path to an installer for validation, and
 * produces canonical paths that are rewritten on Windows. The log and replacement texts come from
 * a string table that StringHolder builds once, when the companion object initializes, by decoding
 * two source strings.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Handles the differences in path form between Windows and the other platforms.
 */
class FilePaths private constructor() {

    /**
     * When the resolved file is missing, this logs a warning and returns without calling
     * validatePath; otherwise validatePath receives the absolute path, not the canonical one.
     */
    fun handleExistingFile(item: ItemEntry, installPaths: InstallerBase) {
        val file = ItemFiles.resolveFile(item.selectedRef)
        if (!file.exists()) {
            Logger.warn(strings[4] + file)
            return
        }
        val path = file.absolutePath
        installPaths.validatePath(path)
    }

    /**
     * The canonical path of [file], rewritten on Windows.
     */
    fun canonicalPath(file: File): String {
        return if (PlatformInfo2.isWindows) file.canonicalPath.replace("", strings[0])
        else file.canonicalPath
    }

    companion object {
        /** The one instance; the class keeps no state. */
        val instance = FilePaths()

        /**
         * 运行时解密功能。
         */
        object StringHolder {
            // Walks two source strings in turn, cuts each into length-prefixed chunks and decodes
            // every chunk into the next slot of an eight-slot array; the final cast relies on all
            // eight slots being filled.
            fun buildStrings(): Array<String> {
                val strings = arrayOfNulls<String>(8)
                var index = 0
                var source = ""
                var sourceLength = source.length
                var chunkLength = '\u0002'
                var key = 29
                var secondPass = false
                var offset = -1

                // 每段前一个字符给出下一段的长度；第一段源串用密钥29，第二段用46
                while (true) {
                    // Because offset starts at -1, the first increment lands on index 0. After
                    // each chunk, offset points at the character that holds the next chunk's
                    // length, and the next increment steps past it.
                    offset++
                    strings[index++] = decode(key, prepare(source.substring(offset, offset + chunkLength.code)))

                    offset += chunkLength.code
                    if (offset < sourceLength) {
                        chunkLength = source[offset]
                        continue
                    }
                    if (secondPass) {
                        break
                    }
                    // Restarts the walk on the second source with its own first length and key;
                    // secondPass ends the loop once that source is used up.
                    source = ""
                    sourceLength = source.length
                    chunkLength = '\u0012'
                    key = 46
                    secondPass = true
                    offset = -1
                }

                @Suppress("UNCHECKED_CAST")
                return strings as Array<String>
            }

            // A one-character chunk gets an extra XOR with 0x3b before the shared decode step.
            private fun prepare(chunk: String): CharArray {
                val chars = chunk.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x3b).toChar()
                }
                return chars
            }

            // Each character is XORed with the key combined with one of seven masks chosen by
            // position modulo 7; for key 29 at position 0, the value is 29 xor 73 = 84.
            private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 73
                        1 -> 7
                        2 -> 96
                        3 -> 123
                        4 -> 52
                        5 -> 2
                        else -> 59
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }

        /**
         * Built eagerly when the companion initializes, so decoding runs once before any method
         * reads the table.
         */
        private val strings = StringHolder.buildStrings()
    }
}
