/*
 * Installs an update for one item and reports progress on the given controller. It prepares an
 * extracted target from the item's install path, then runs the completion callback, deletes the
 * installer file and opens the result. A missing installer file is only logged, and an error while
 * preparing the target goes to fail with the app title and error message. The companion decides
 * from portability and platform abilities whether an item may be installed.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Two decoded tables: installerStrings supplies install's progress and log text, and
 * checkerStrings supplies the companion's failure text.
 */
private val installerStrings: Array<String> = decodeStringTable(
    9,
    0x4b,
    intArrayOf(18, 104, 119, 68, 68, 2, 75),
    Triple("", 28, 78),
    Triple("", 8, 66)
)

private val checkerStrings: Array<String> = decodeStringTable(
    3,
    0x4e,
    intArrayOf(103, 21, 100, 73, 125, 71, 78),
    Triple("", 15, 72)
)

// Decodes the obfuscated string table: each segment is a run of length-prefixed chunks XOR-ed with a rotating key
private fun decodeStringTable(size: Int, mask: Int, shifts: IntArray, vararg segments: Triple<String, Int, Int>): Array<String> {
    val result = arrayOfNulls<String>(size)
    var count = 0
    for ((data, firstLength, key) in segments) {
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            val chars = data.substring(pos, pos + length).toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor shifts[index % 7])).toChar()
            }
            result[count++] = String(chars).intern()
            pos += length
            if (pos >= data.length) break
            length = data[pos].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

class UpdateInstaller2(private val item: Context, private val onComplete: () -> Unit, private val task: ProgressController) {

    fun install() {
        task.setMessage(StringBuilder().append(installerStrings[3]).append(item.app().displayName).append(' ').append(item.app().version).toString(), false)
        val inputPath = item.installPath
        Logger.debug(installerStrings[5] + item + installerStrings[6] + inputPath + installerStrings[8] + item.app().description)

        // When the installer file is missing, nothing else runs: no callback, no deletion, no
        // opening.
        if (!java.io.File(inputPath).exists()) {
            Logger.info(installerStrings[0] + inputPath + installerStrings[4])
        } else {
            val extractedPath = try {
                UpdateInstaller.pathGuard.prepareTarget(inputPath, false)
            } catch (error: Throwable) {
                fail(StringBuilder().append(item.app().title).append(error.message).toString(), error)
            }

            // The completion callback runs first, then the installer is deleted, then the
            // extracted path, already obtained above, is opened.
            onComplete()
            deleteInstaller()
            openExtracted(item.app(), extractedPath)
        }
    }

    private fun deleteInstaller() {
        val file = java.io.File(item.installPath)
        // Does nothing if the file is already gone.
        if (file.exists()) {
            file.delete()
        }
    }

    companion object PermissionChecker {
        /**
         * Checks run in order and the first match wins. A non-portable item always passes. A
         * portable one passes if the platform supports elevation and a helper path exists, or if
         * it allows any location. Otherwise, when write access is required, both the install file
         * and its parent must be writable, and in any other case the result is false.
         */
        fun hasPermission(item: Context): Boolean {
            when {
                !item.isPortable() -> return true
                PlatformInfo2.supportsElevation() && item.helperPath() != null -> return true
                PlatformInfo2.allowsAnyLocation() -> return true
                PlatformInfo2.requiresWriteAccess() -> {
                    val file = java.io.File(item.installPath)
                    return file.canWrite() && file.parentFile.canWrite()
                }
                else -> return false
            }
        }

        /**
         * Calls fail with the app name when the extracted path does not exist; otherwise passes
         * the file to open.
         */
        private fun openExtracted(app: App, path: String) {
            val file = java.io.File(path)
            if (!file.exists()) {
                fail(StringBuilder().append(checkerStrings[1]).append(app.name).append(checkerStrings[0]).toString())
            } else {
                open(file)
            }
        }
    }
}
