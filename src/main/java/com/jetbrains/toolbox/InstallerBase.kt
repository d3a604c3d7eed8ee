/*
 * Abstract installer that decides from the flags in `state` which step to run: rollback, install
 * from a path, install from the settings file's requested path, or apply an update. Subclasses
 * supply the concrete steps (`applyPath`, `installFromPath`, `applyUpdate`, `rollback`). This
 * class chooses among them and wraps some of them in logging. `handleRequest` is the main entry
 * point and checks the flags in a fixed order. `installFile` starts the executable that sits next
 * to a given file. All messages and fixed arguments come from a string table that the companion
 * object decodes once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

abstract class InstallerBase(
    protected val state: ArgumentList,
    private val installDir: File,
) {
    open fun validatePath(rawPath: String) {
        checkPathAllowed(rawPath)
    }

    abstract fun applyPath(rawPath: String)

    /**
     * Logs an error when the given path matches none of the known allowed paths.
     */
    open fun checkPathAllowed(installPath: String) {
        // Checks the path against three fixed table entries.
        val allowedPaths = listOf(strings[0], strings[24], strings[18])
        // Both sides are made absolute and normalized first, so `dir/./x` matches `dir/x`. A
        // mismatch only produces a warning and never throws.
        if (allowedPaths.none { allowed -> isSamePath(allowed, installPath) }) {
            Logger.warn(strings[12] + installPath)
        }
    }

    abstract fun installFromPath(rawPath: String)

    abstract fun applyUpdate(keepCurrentActive: Boolean)

    abstract fun clearState()

    abstract fun createOperation(oldVersion: ValueStore): ToolboxActionBaseWithFiles

    abstract fun rollback()

    abstract val productName: String

    open fun applyIfEnabled(keepCurrentActive: Boolean) {
        // When the first flag is set, `applyUpdate` is skipped entirely.
        if (state.hasFirstFlag()) {
            return
        }
        applyUpdate(keepCurrentActive)
    }

    fun applyInstallDir() {
        // A failure in `applyPath` is logged and swallowed, so the caller always continues.
        runCatching { applyPath(installDir.absolutePath) }.onFailure { Logger.warn(it, "${strings[28]}${it.message}") }
    }

    fun applyPathString(rawPath: String) {
        // Unlike `applyInstallDir`, this sanitizes the raw string before passing it to
        // `applyPath`.
        runCatching { applyPath(rawPath.sanitizeString()) }
            .onFailure { Logger.warn(it, "${strings[20]}${it.message}") }
    }

    /**
     * Handles a pending request described by the state or the settings file.
     *
     * @return true if a request was handled here, false otherwise
     */
    fun handleRequest(settingsFile: SettingsFile): Boolean {
        // The fourth flag is checked before the fifth, so when both are set only the rollback
        // runs.
        if (state.hasFourthFlag()) {
            Logger.debug(strings[27])
            rollback()
            // Runs after the rollback and only logs a warning if the fixed table path is not one
            // of the allowed paths.
            checkPathAllowed(strings[6])
            return true
        }

        if (state.hasFifthFlag()) {
            // Waits only when the long value is positive and the platform is Windows. The pause is
            // 5 ms.
            if (state.getLongValue() > 0 && PlatformInfo2.isWindows) {
                Logger.debug(strings[10])
                Thread.sleep(5)
            }

            val newInstallPath = state.getStringValue()
            Logger.debug("${strings[26]}${newInstallPath}${strings[8]}")
            // If the install fails, the pending update request is cleared from the settings so it
            // is not picked up again. The method still returns true either way.
            kotlin.runCatching { installFromPath(newInstallPath) }.onFailure {
                Logger.warn(strings[21] + it.message)
                settingsFile.mutate { currentSettings: SettingsStore2 ->
                    currentSettings.clearUpdateRequest()
                }
            }
            return true
        }

        // Fallback step: installs the path requested in the settings file. A `ToolboxException`
        // counts as handled and returns true; any other exception propagates to the caller.
        try {
            installFromPath(settingsFile.currentState().requestedPath)
        } catch (e: ToolboxException) {
            Logger.debug(e.message)
            return true
        }

        // After a successful install from the settings path, the result is true only when the
        // sixth flag is set.
        if (state.hasSixthFlag()) {
            return true
        }

        return false
    }

    fun applyRequest(settingsFile: SettingsFile) {
        applyPath(settingsFile.currentState().requestedPath)
    }

    /**
     * Starts the executable next to the given file, passing the current process id.
     */
    fun installFile(newFile: File, isRollback: Boolean): Boolean {
        // The executable is the sibling of `newFile` that has the same name as
        // `PlatformInfo2.dataDir`. `newFile` itself becomes the working directory.
        val newFileLocation = newFile.resolveSibling(PlatformInfo2.dataDir.name)
        Logger.debug(strings[3] + newFileLocation)
        // The arguments are a fixed entry, this process's pid, and a marker that differs between
        // rollback and normal install.
        val args = mutableListOf(
            strings[22],

            PlatformInfo2.pid.toString(),
            if (isRollback) strings[1] else strings[9]
        )

        if (state.hasSecondFlag()) {
            args.add(strings[29])
        }

        try {
            ProcessTools.executeAsUser(
                exePath = newFileLocation,
                args = args,
                workingDir = newFile,
                mode = ExecutionMode.RunAsUser
            )
        } catch (e: Throwable) {
            // Any `Throwable` from the launch is handed to `fail` together with its message and
            // cause.
            fail("${strings[5]}${strings[2]}${e.message}", e)
        }

        Logger.debug(strings[13] + newFileLocation)
        return true
    }

    companion object {
        /**
         * Decoded once, when the companion object is initialized, and indexed by every method
         * above.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Compares two paths after making them absolute and normalized.
         */
        fun isSamePath(first: String, second: String): Boolean =
            File(first).absoluteFile.normalize() == File(second).absoluteFile.normalize()

        // The string table is stored as two encoded segments of length-prefixed entries
        private fun decodeStrings(): Array<String> {
            val decoded = ArrayList<String>(30)
            decodeSegment("", 13, 101, decoded)
            decodeSegment("", 11, 89, decoded)
            return decoded.toTypedArray()
        }

        private fun decodeSegment(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var start = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, blob.substring(start, start + length)))
                start += length
                if (start >= blob.length) {
                    return
                }
                length = blob[start].code
                start++
            }
        }

        /**
         * Each character is XORed with `key xor mask`, where the mask cycles through seven values
         * by index; index 8 uses the same mask as index 1 because 8 % 7 = 1.
         */
        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            // Single characters carry an extra mask
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 105
                    1 -> 72
                    2 -> 12
                    3 -> 82
                    4 -> 64
                    5 -> 83
                    else -> 13
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded entries share one instance.
            return String(chars).intern()
        }
    }
}
