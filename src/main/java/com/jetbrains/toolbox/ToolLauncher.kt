/*
 * Starts an installed tool as a new process, choosing how to find its executable from the platform
 * and the tool's settings. runWithOptions tries these routes in order: a Mac local launch that
 * falls through on any error, then an explicit executable from the settings, then a route chosen
 * by the application type. Every route ends in runExecutable. That method either waits on the
 * process with a timeout or starts it with a run mode that resolveRunMode takes from the context
 * flag or the stored settings.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ToolLauncher(private val context: Context, private val settingsStore: ModelEvents) {

    fun run() {
        runWithOptions(emptyList())
    }

    fun runAtPath(path: String) {
        // Only this entry checks that the path exists; runFromPath passes the path on unchecked.
        if (!File(path).exists()) throw Exception(strings[31] + path)
        runWithOptions(listOf(path))
    }

    fun runFromPath(path: String) {
        runWithOptions(listOf(path))
    }

    fun runWithOptions(arguments: List<String>, wait: Boolean = false, useSymlinks: Boolean = false, envPairs: Map<String,String> = emptyMap()) {
        Logger.debug(strings[35] + context.app() + strings[26] + context.installPath + strings[36] + context.app().version)
        if (PlatformInfo2.isMac) {
            // Any Throwable from the Mac attempt, including one from fail, is logged and the later
            // options are tried; a successful launch returns here.
            try {
                runLocal(arguments, wait, useSymlinks, envPairs)
                return
            } catch (e: Throwable) {
                Logger.debug(strings[9] + context.id + strings[27] + e.message)
                // try with next option
            }
        }

        val metadata = context.app().settings
        val executable = metadata.fromVersion
        // A non-empty fromVersion wins over the application type, and its launch goes through
        // runTarget with no platform check.
        if (executable != "") {
            runTarget(executable, arguments, wait, envPairs)
            return
        }
        if (metadata.applicationType == strings[24]) {
            // run a local command
            runLocal(arguments, wait, useSymlinks, envPairs)
            return
        }
        // Types matching neither accepted value are logged with the raw settings node and passed
        // to fail; the rest go to the Windows-only directory launch.
        if (metadata.applicationType != strings[17]
                && metadata.applicationType != strings[4]) {
            Logger.warn(strings[13] + metadata.rawNode)
            fail(strings[34] + metadata.applicationType + strings[32])
        }
        runFromDirectory(arguments, wait, envPairs)
    }

    private fun runLocal(arguments: List<String>, wait: Boolean, useSymlinks: Boolean, envPairs: Map<String, String>) {
        if (!PlatformInfo2.isMac) {
            fail(strings[16])
        }

        val installDir = File(context.installPath)
        if (!installDir.exists()) {
            fail(strings[20] + installDir.canonicalPath)
        }

        // When this setting reads true (true is also optBoolean's default), the application is the
        // install dir's single child. Otherwise the install dir itself is used, once its canonical
        // path contains strings[12].
        val resolvedApplicationPath = if (context.app().settings.rawNode.get(strings[0]).optBoolean(true))
            installDir.findSingleChild()
        else {
            if (!installDir.canonicalPath.contains(strings[12])) {
                fail(strings[7] + installDir.canonicalPath)
            }
            installDir
        }
        Logger.trace(strings[1] + resolvedApplicationPath)

        // prefer the tool's symlink when one resolves
        if(useSymlinks){
            val resolved = AppPaths.findOnPath(context.id)
            if (resolved != null) {
                // Dependencies are prepended only when there are arguments, so a call without
                // arguments starts the symlink bare.
                runExecutable(resolved,if (arguments.isNotEmpty()) context.app().settings.dependencies + arguments else emptyList(), wait, envPairs)
                return
            }
        }

        // The program in strings[21] gets the app path and, only when there are arguments, a
        // separator, the dependencies, then the arguments. For example, arguments [a] and
        // dependencies [d] give [strings[22], path, strings[33], d, a].
        val command = mutableListOf(strings[22], resolvedApplicationPath.canonicalPath)
        if (arguments.isNotEmpty()) {
            command.add(strings[33])
            command.addAll(context.app().settings.dependencies)
            command.addAll(arguments)
        }
        runExecutable(File(strings[21]), command, wait, envPairs)
    }

    private fun runTarget(executable: String, arguments: List<String>, wait: Boolean, envPairs: Map<String, String>) {
        val exe = File(context.installPath).resolveInside(executable)
        runExecutable(exe, context.app().settings.dependencies + arguments, wait, envPairs)
    }

    private fun runFromDirectory(arguments: List<String>, wait: Boolean, envPairs: Map<String, String>) {
        if (!PlatformInfo2.isWindows) {
            fail(strings[2])
        }

        val installDir = File(context.installPath)
        if (!installDir.exists()) {
            fail(strings[11] + installDir.canonicalPath)
        }
        // listFiles gives null when the dir can't be listed. Null, zero or several matches all
        // reach fail, with the matches joined into the message; a null result appears in it as the
        // text null.
        val directoryContent = installDir.listFiles(FileNameFilter)
        if (directoryContent == null || directoryContent.size != 1) {
            val errorMessage = strings[15] + directoryContent?.joinToString(strings[25])
            Logger.trace(errorMessage)
            fail(errorMessage)
        }
        val resolvedApplicationPath = directoryContent.single()
        Logger.trace(strings[28] + resolvedApplicationPath)
        runExecutable(resolvedApplicationPath, context.app().settings.dependencies + arguments, wait, envPairs)
    }

    private fun runExecutable(command: File, arguments: List<String>, wait: Boolean, envPairs: Map<String, String>) {
        val workingDir = command.parentFile
        // The waiting path ignores the run mode; only the detached launch consults resolveRunMode.
        if (wait){
            ProcessTools.executeWithTimeout(command,arguments,workingDir,envPairs)
        } else {
            ProcessTools.executeAsUser(command, arguments, workingDir, envPairs, resolveRunMode())
        }
    }

    private fun resolveRunMode(): ExecutionMode {
        // Only an explicit true on the context overrides; null or false defers to the stored
        // settings.
        if (context.runAsAdministrator == true) {
            return ExecutionMode.RunAsAdministrator
        }

        val savedSettings = settingsStore.readFrom(context)
        return if (savedSettings != null) {
            // No stored settings, or no strings[18] key, means RunAsUser. A strings[23] value that
            // doesn't read as a boolean is warned about and also gives RunAsUser.
            if (!ValueStore.reader.hasKey(savedSettings,strings[18])) {
                ExecutionMode.RunAsUser
            } else {
                val runAsAdministrator = ValueStore.reader.readBoolean(savedSettings,strings[23])
                if (runAsAdministrator != null) {
                    if (runAsAdministrator) ExecutionMode.RunAsAdministrator else ExecutionMode.RunAsUser
                } else {
                    Logger.warn(strings[10] + context.id)
                    ExecutionMode.RunAsUser
                }
            }
        } else {
            ExecutionMode.RunAsUser
        }
    }
/**
 * Holds a table of 37 strings shared by the methods above, built once when the class initializes.
 */
companion object {
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    val method = { i: Int, chars: CharArray ->
        val size = chars.size
        var ii = 0
        while (ii < size) {
            val b = chars[ii]
            val f =
                when (ii % 7) {
                    0 -> 41
                    1 -> 64
                    2 -> 90
                    3 -> 38
                    4 -> 69
                    5 -> 51
                    else -> 76
                }
            chars[ii] = (b.code xor i xor f).toChar()
            ii++
        }
        String(chars).intern()
    }
    // a piece of a single character is masked once more before decoding
    val prepare = { piece: String ->
        val chars = piece.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }
        chars
    }
    val decoded = arrayOfNulls<String>(37)
    var count = 0
    // each block gives its first piece length up front; every further piece is preceded by its length as a char
    for ((packed, firstLength, key) in listOf(Triple("", 12, 64), Triple("", 9, 58))) {
        var length = firstLength
        var position = -1
        while (true) {
            position++
            decoded[count++] = method(key, prepare(packed.substring(position, position + length)))
            position += length
            if (position >= packed.length) break
            length = packed[position].code
        }
    }
    decoded as Array<String>
}
}
}
