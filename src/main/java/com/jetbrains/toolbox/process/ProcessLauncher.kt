/*
 * Starts an external command and logs how the start went. On Windows, an administrator request is
 * handed to FileIo. Otherwise a ProcessBuilder runs the command with a merged environment, sends
 * stdout and stderr to timestamped files in the data directory, and closes stdin. It then polls
 * for up to five seconds until a window appears (Windows only) or the process exits. All log and
 * failure text comes from a table that is unpacked once, when the object is first used.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.DataLocation
import com.jetbrains.toolbox.resolveChild
import com.jetbrains.toolbox.PlatformInfo2
import com.jetbrains.toolbox.ExecutionMode
import com.jetbrains.toolbox.FileIo
import com.jetbrains.toolbox.ProcessRef
import com.jetbrains.toolbox.ProcessTools
import com.jetbrains.toolbox.fail
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.kotlin.Logger

object ProcessLauncher {

    // Encoded message table, unpacked once when the object is initialised
    private val messages: Array<String> = unpackMessages()

    @Suppress("UNCHECKED_CAST")
    private fun unpackMessages(): Array<String> {
        val table = arrayOfNulls<String>(28)
        var count = 0
        // The returned index is passed on so the second segment fills the slots after the first
        // one.
        count = unpackSegment(table, count, "", '\u0004', 71)
        unpackSegment(table, count, "", '4', 26)
        return table as Array<String>
    }

    // Each entry is preceded by a char holding its length; the first length is passed in
    private fun unpackSegment(table: Array<String?>, start: Int, data: String, firstLength: Char, key: Int): Int {
        var count = start
        var chunkLength = firstLength.toInt()
        var offset = -1
        while (true) {
            offset++
            table[count++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= data.length) return count
            chunkLength = data[offset].toInt()
        }
    }

    /**
     * Only one-char chunks get an extra fixed XOR here; longer chunks pass through unchanged.
     */
    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x37).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a mask that cycles with index mod 7. For example, index 8
     * gives 8 % 7 = 1, so the mask is 55, and with key 71 the char is XORed with 112.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 52
                1 -> 55
                2 -> 69
                3 -> 58
                4 -> 47
                5 -> 29
                else -> 55
            }
            chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    /**
     * A waitForExit call that throws means the process has not ended yet, so a failure counts as
     * alive.
     */
    private fun isProcessAlive(pid: Long): Boolean {
        return runCatching { ProcessTools.waitForExit(ProcessRef(pid), timeout = 1, isRetry = false) }.isFailure
    }

    fun launch(
        command: File,
        arguments: List<String>,
        workingDirectory: File?,
        environment: Map<String, String>,
        executionMode: ExecutionMode = ExecutionMode.RunAsUser
    ) {
        Logger.info("${messages[5]}$command${messages[8]}${arguments.joinToString("")}")

        // Elevated launch is Windows-only and returns early, without output redirection or
        // polling.
        if (executionMode == ExecutionMode.RunAsAdministrator) {
            if (!PlatformInfo2.isWindows) {
                fail(messages[2])
            }
            Logger.debug("${messages[11]}$command $arguments${messages[0]}$workingDirectory")
            // With no working directory given, the command's own folder is used.
            val directory = workingDirectory ?: command.parentFile
            FileIo.launchElevated(command, arguments, directory)
            return
        }

        val builder = ProcessBuilder()
        EnvironmentConfigurer.mergeEnvironment(builder, environment)
        builder.command(command.path, *arguments.toTypedArray())
        builder.directory(workingDirectory)

        // The log file names start with the command's folder name, or a table entry when the
        // command has no parent.
        val parentName = command.parentFile?.name ?: messages[18]
        // Fixed-width fields give the form yyyyMMdd-HHmmss, so log names sort by start time.
        val timestamp = DateTimeFormatterBuilder()
            .appendValue(ChronoField.YEAR, 4)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .appendValue(ChronoField.DAY_OF_MONTH, 2)
            .appendLiteral('-')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .toFormatter()
            .format(LocalDateTime.now())

        val dataDir = DataLocation.directory
        // The directory must exist before the redirects below can create their files.
        dataDir.mkdirs()
        val logFilePrefix = dataDir.resolveChild("$parentName-$timestamp-")

        builder.redirectOutput(File(logFilePrefix.path + messages[12]))
        builder.redirectError(File(logFilePrefix.path + messages[17]))
        builder.redirectInput(ProcessBuilder.Redirect.PIPE)

        val process = try {
            builder.start()
        } catch (e: Throwable) {
            Logger.error(e, "${messages[15]}$command${messages[1]}$arguments${messages[25]}${e.message}")
            fail(messages[22])
        }

        // stdin was piped, and closing it at once gives the child end-of-input.
        process.outputStream.close()

        val pid = process.pid()
        Logger.info("${messages[20]}$command${messages[6]}$arguments${messages[9]}$pid")

        // Checks run at remaining values from 5000 down to 0, which is 51 checks, and each also
        // includes the liveness wait.
        val timeout = 5000L
        val interval = 100L
        var remaining = timeout
        while (true) {
            if (remaining < 0L) break
            if (PlatformInfo2.isWindows && FileIo.hasVisibleWindow(pid)) {
                Logger.debug("${messages[7]}$pid")
                return
            }
            // If the process has exited before the deadline, the warning reports how much of the
            // budget was left.
            if (!isProcessAlive(pid)) {
                Logger.warn("${messages[23]}$remaining${messages[24]}$pid")
                return
            }
            Thread.sleep(interval)
            remaining -= interval
        }

        // Only Windows warns when time runs out; elsewhere a process still running after five
        // seconds is normal.
        if (PlatformInfo2.isWindows) {
            Logger.warn("${messages[10]}$remaining${messages[14]}$pid")
        }
    }
}
