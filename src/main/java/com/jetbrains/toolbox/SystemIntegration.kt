/*
 * Connects the installer to system-level hooks and installs into a target directory.
 * createOperation places a StorageImpl under a fixed subpath of AppPaths.rootDir. applyUpdate
 * writes or deletes one link file that refers to AppPaths.pluginsDir, and rollback and
 * applyIfEnabled both go through it. installFromPath first tests whether the target can be written
 * to, runs two timed external commands only if it can, and then launches a process that is given
 * the current pid. All fixed text comes from a string table that the companion object builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class SystemIntegration(args: ArgumentList, path: File) : InstallerBase(args, path) {
    override val productName: String
        get() = strings[39]

    override fun createOperation(valueStore: ValueStore): ToolboxActionBaseWithFiles {
        return StorageImpl(
            AppPaths.rootDir.resolveChild(strings[15]).resolveChild(strings[27]),
            valueStore
        )
    }

    override fun validatePath(path: String) {
        AppInstallerFactory.runIfOnPath(strings[7], strings[19], path)
    }

    /**
     * The argument is a table prefix, then the path, then a literal double quote, passed to
     * runCommand as one string.
     */
    public override fun applyPath(path: String) {
        runCommand(
            (strings[18] + path) + '\"'
        )
    }

    /**
     * Runs one fixed executable with a fixed first argument and the command as the second, with no
     * timeout, unlike the calls in installFromPath.
     */
    private fun runCommand(command: String) {
        ProcessTools.execute(
            File(strings[31]),
            listOf(strings[11], command)
        )
    }

    public override fun applyIfEnabled(enable: Boolean) {
        // When the first state flag is set, the link file is left exactly as it is.
        if (state.hasFirstFlag()) {
            return
        }
        applyUpdate(enable)
    }

    public override fun applyUpdate(enable: Boolean) {
        // Both branches use this same path, so enabling and disabling always act on one file.
        val clientPath = AppPaths.rootDir.resolveChild(strings[3]).resolveChild(strings[41])
        val linkFile = clientPath.resolveChild(strings[8])

        if (enable) {
            // The directories must exist before writeText, which would otherwise throw; the return
            // keeps the delete below from running.
            clientPath.mkdirs()
            Logger.debug(strings[45] + linkFile)
            linkFile.writeText(
                strings[26] + AppPaths.pluginsDir + strings[35]
            )
            return
        }

        Logger.debug(strings[12] + linkFile)
        // The boolean from delete is ignored, so an absent file counts as already disabled.
        linkFile.delete()
    }

    public override fun clearState() {
        runCommand(strings[2])
    }

    public override fun checkPathAllowed(path: String) {
        // A true result accepts the path without the base class check; otherwise the path is
        // logged and super decides.
        if (AppInstallerFactory.runIfOnPath(strings[34], path)) {
            return
        }
        Logger.debug(strings[13] + path + strings[24])
        super.checkPathAllowed(path)
    }

    public override fun installFromPath(installDir: String) {
        val installPath: File = AppPaths.installRoot
        var writable = true
        // Probe whether the target directory can be written to
        val probeFile: File = File(installDir).resolveChild(strings[4])
        // Any Throwable, not only an IOException, marks the directory as unwritable.
        try {
            probeFile.writeText(strings[30])
        } catch (e: Throwable) {
            Logger.warn(strings[22] + probeFile)
            writable = false
        }
        // Runs in both cases; deleting a probe that was never created is harmless.
        probeFile.delete()
        Logger.trace(strings[23] + installPath + strings[36] + installDir)
        // Each timed command that fails calls fail(""), so the launch below is reached only if
        // both succeeded.
        if (writable) {
            try {
                ProcessTools.executeWithTimeout(
                    File(strings[10]),
                    listOf(strings[5], installDir)
                )
            } catch (e: Throwable) {
                Logger.warn(strings[0] + installDir + ' ' + e.message)
                fail("")
            }
            try {
                ProcessTools.executeWithTimeout(
                    File(strings[37]),
                    listOf(strings[16], installPath.absolutePath, installDir)
                )
            } catch (e: Throwable) {
                Logger.warn(
                    (strings[6] + installPath + strings[14] + installDir) + e.message
                )
                fail("")
            }
        }
        val launchCommand: MutableList<String> =
            mutableListOf(
                installDir, strings[28], (if (writable) strings[20] else strings[1]), strings[43], PlatformInfo2.pid.toString()
            )
        if (state.hasSecondFlag()) {
            launchCommand.add(strings[38])
        }
        try {
            ProcessTools.execute(File(strings[17]), launchCommand)
        } catch (e: Throwable) {
            Logger.warn(strings[29])
            fail("")
        }
        // An unwritable target is still launched, then reported through fail with installDir
        // appended.
        if (writable) {
            return
        }
        fail(strings[42] + installDir)
    }

    public override fun rollback() {
        // Undoing is the same as disabling: the link file is deleted.
        applyUpdate(false)
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the class's string table; each entry is prefixed by its length
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // Holds 46 entries, indexed 0 through 45 by the members above.
            val parts = arrayOfNulls<String>(46)
            var j = 0
            var source = ""
            var length = source.length
            var step = ' '.code
            var i = -1

            // Each entry's length is the character just before it. After a chunk is decoded, i
            // moves past it and the next length is read. The first source uses seed 13. Once it is
            // used up, the loop switches to the second source, with a step of 3 and seed 80.
            outer@ while (true) {
                var seed = 13
                i++
                var chunk = source.substring(i, i + step)
                var mode = -1
                while (true) {
                    val built = decode(seed, unmask(chunk))
                    if (mode == 0) {
                        parts[j++] = built
                        i += step
                        if (i < length) {
                            step = source[i].code
                        } else {
                            return parts as Array<String>
                        }
                    } else {
                        parts[j++] = built
                        i += step
                        if (i < length) {
                            step = source[i].code
                            continue@outer
                        }
                        source = ""
                        length = source.length
                        step = 3
                        i = -1
                    }
                    seed = 80
                    i++
                    chunk = source.substring(i, i + step)
                    mode = 0
                }
            }
        }

        /**
         * Only one-character chunks get an extra XOR with 8; longer chunks are returned unchanged.
         */
        private fun unmask(text: String): CharArray {
            val arr = text.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 8).toChar()
            }
            return arr
        }

        private fun decode(seed: Int, arr: CharArray): String {
            for (l in arr.indices) {
                // The key cycles over seven values by position. For example, position 8 uses key
                // 71, so with seed 13 the mask is 13 xor 71 = 74.
                val key = when (l % 7) {
                    0 -> 81
                    1 -> 71
                    2 -> 86
                    3 -> 65
                    4 -> 69
                    5 -> 48
                    else -> 8
                }
                arr[l] = (arr[l].code xor (seed xor key)).toChar()
            }
            return String(arr).intern()
        }
    }
}
