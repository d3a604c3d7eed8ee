/*
 * Uninstalls the current context's application after showing progress. install checks that the
 * install path exists, passes it through the shared PathGuard (which may fail or move it), and
 * then branches: portable installs run a Windows helper if one is configured, run an external
 * command with a fallback on macOS, delete the install directory on Linux, and fail anywhere else.
 * Non-portable installs delete the adjusted path and fall back to the parent directory. The
 * strings come from a companion table decoded the same way as PathGuard's.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class UpdateInstaller(
    private val context: Context, private val progress: ProgressController
) {
    fun install() {
        progress.setMessage(strings[13] + context.app().version)
        val filePath = context.installPath
        if (!File(filePath).exists()) {
            fail(strings[10] + context.app().title + strings[17])
        }
        val adjustedPath: String
        try {
            // adjustedPath is assigned only here, so fail must return Nothing for this to compile;
            // any Throwable from prepareTarget, including its own fail, is failed again with the
            // app title prepended.
            adjustedPath = pathGuard.prepareTarget(filePath, context.isPortable())
        } catch (thr: Throwable) {
            fail(context.app().title + thr.message)
        }
        if (context.isPortable()) {
            // A portable Windows install without a helper skips the macOS and Linux branches and
            // reaches the fail below.
            if (PlatformInfo2.isWindows && context.helperPath() == null) {
                Logger.warn(strings[8] + context.app().description)
            }
            val helperPath = context.helperPath()
            if (PlatformInfo2.isWindows && helperPath != null) {
                try {
                    // The helper runs with no arguments, and its errors are only logged; the
                    // return follows either way, so nothing is deleted on this path.
                    ProcessTools.executeWithTimeout(File(helperPath), emptyList())
                } catch (throwable: Throwable) {
                    Logger.warn(throwable, strings[3] + throwable.message)
                }
                return
            }
            val targetPath = context.installDir.path
            if (PlatformInfo2.isMac) {
                try {
                    ProcessTools.executeWithTimeout(File(strings[21]),
                            listOf(strings[12], targetPath))
                } catch (throwable: Throwable) {
                    Logger.info(throwable, strings[4] + targetPath + strings[15] + throwable.message)
                    // If the path contains any of these three characters, the fallback command is
                    // skipped and only a warning is logged.
                    if (targetPath.contains((92.toChar())) || targetPath.contains((39.toChar())) || targetPath.contains((34.toChar()))) {
                        Logger.warn(strings[2] + targetPath + strings[0])
                        return
                    }
                    val prep1 = strings[16] + targetPath + ""
                    // The target path is wrapped in fixed text from the table and passed as one
                    // argument after strings[18] to the program at strings[7].
                    val prep2 = strings[5] + prep1 + strings[20]
                    try {
                        ProcessTools.executeWithTimeout(File(strings[7]),
                                listOf(strings[18], prep2))
                    } catch (throwable: Throwable) {
                        Logger.warn(throwable, strings[19] + targetPath + strings[9] + throwable.message)
                    }
                }
                // Reached whether or not either command succeeded, so a macOS portable install
                // never deletes anything here.
                return
            }
            if (PlatformInfo2.isLinux) {
                // Linux portable installs delete installDir, not adjustedPath.
                deleteRecursively(File(targetPath))
                return
            }
            fail(context.app().title + strings[6])
        }
        try {
            deleteRecursively(File(adjustedPath))
        } catch (e: Throwable) {
            // File.list returns null when the parent is not a listable directory; only a non-null,
            // non-empty listing leaves the parent in place.
            val parentDir = File(adjustedPath).parentFile
            val parentList = parentDir.list()
            if (parentList != null) {
                if (parentList.isNotEmpty()) {
                    return
                }
            }
            // Exceptions thrown here are not caught and propagate out of install.
            deleteRecursively(parentDir)
        }
    }

    companion object {
        /**
         * Holds 22 entries; index 21 is the largest one used above.
         */
        private val strings: Array<String>

        init {
            // Decodes the encrypted string table.
            val table = arrayOfNulls<String>(22)
            var index = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 'B'.code
            var offset = -1
            outer@ while (true) {
                var key = 41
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
                        chunkLength = '\u001f'.code
                        offset = -1
                    }
                    key = 64
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength)
                    secondPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * One PathGuard is shared by every UpdateInstaller; it holds no per-call state.
         */
        val pathGuard: PathGuard = PathGuard()

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Single-character chunks get an extra XOR with 0x2d; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // Position 9 gives 9 % 7 = 2, mask 89, so with key 41 that character is XORed with
                // 41 xor 89 = 112.
                val mask = when (position % 7) {
                    0 -> 114
                    1 -> 57
                    2 -> 89
                    3 -> 87
                    4 -> 105
                    5 -> 2
                    else -> 45
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
