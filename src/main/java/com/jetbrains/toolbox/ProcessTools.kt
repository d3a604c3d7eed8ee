/*
 * Runs external programs and inspects running processes. Synchronous runs go to ProcessRunner with
 * an empty stdin byte array, and launches go to ProcessLauncher. waitForExit waits on a process by
 * pid; on timeout it force-kills the process through ProcessKiller and then waits again briefly.
 * Two platform-bound scans report whether any running process matches a pattern list, and return
 * false on other platforms. cleanOldFiles prunes aged data files and logs exceptions rather than
 * throwing them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessLauncher
import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

object ProcessTools {
    fun executeWithCallbacks(
        exePath: File,
        args: List<String>,
        workingDir: File,
        onInfo: (String) -> Unit,
        onError: (String) -> Unit,
        environmentSettings: Map<String, String> = mapOf()
    ) {
        // Same call as executeWithTimeout, except that -1 sits in the timeout position and both
        // output callbacks are attached.
        ProcessRunner.run(
            exePath,
            args,
            workingDir,
            byteArrayOf(),
            environmentSettings,
            -1,
            onInfo,
            onError
        )
    }

    /**
     * The default timeout of 1,200,000 ms is 20 minutes.
     */
    fun executeWithTimeout(
        exePath: File,
        args: List<String>,
        workingDir: File? = null,
        environmentSettings: Map<String, String> = mapOf(),
        timeoutMs:Long = 1200000L
    ) {
        ProcessRunner.run(
            exePath,
            args,
            workingDir,
            byteArrayOf(),
            environmentSettings,
            timeoutMs
        )
    }

    fun executeAsUser(
            exePath: File,
            args: List<String>,
            workingDir: File? = null,
            environmentSettings: Map<String, String> = mapOf(),
            mode: ExecutionMode = ExecutionMode.RunAsUser
    ) {
        ProcessLauncher.launch(
                exePath,
                args,
                workingDir,
                environmentSettings,
                mode
        )
    }

    /** Launches [exePath] as [executeAsUser] does, with this process's environment. */
    fun execute(exePath: File, args: List<String>, workingDir: File? = null, mode: ExecutionMode = ExecutionMode.RunAsUser) =
        executeAsUser(exePath, args, workingDir, mapOf(), mode)

    fun waitForExit(ref: ProcessRef, timeout: Int, isRetry: Boolean) {
        // An empty Optional means no process with that pid exists, so there is nothing to wait
        // for.
        val handle = ProcessHandle.of(ref.value()).orElse(null)
        if (handle == null) {
            Logger.info("${ref} has already exited")
            return
        }

        if (!handle.isAlive) {
            Logger.info("$ref has already exited")
            return
        }

        try {
            // orTimeout makes the future fail with a TimeoutException after timeout ms, and join
            // wraps that failure in a CompletionException, which the catch below tells apart by
            // its cause.
            handle.onExit().orTimeout(timeout.toLong(), TimeUnit.MILLISECONDS).join()
            Logger.info("$ref has exited")
        } catch (ce: CompletionException) {
            if (ce.cause !is TimeoutException) {
                Logger.error(ce,"wait for $ref unexpected error $ce")
                fail("wait for $ref unexpected error $ce", ce)
            }

            Logger.info("$ref did not exit in $timeout ms, killing it!")
            // When isRetry is false, fail is called with the pid before the kill steps below.
            if (!isRetry) {
                fail("Process ${ref.value()} failed to shutdown, killing")
            }

            Logger.info("destroying $ref")

            // The handle is looked up again, so a process that exited in the meantime is skipped;
            // ProcessKiller blocks until the killed process is gone.
            ProcessHandle.of(ref.value()).ifPresent(ProcessKiller)
            waitForExit(ref, 10, false) // give the killed process 10 ms to exit
        }
    }

    private fun runAndMatch(exePath: File, args: List<String>, patterns: List<String>): Boolean {
        // Starts false; being a mutable holder lets the matcher set it.
        val detected = Ref.BooleanRef()

        // Set by the callbacks when an output line contains one of the patterns
        val matcher = ContainsAnyMatcher(detected, patterns)

        // The same matcher sees both standard output and error, and the command runs from the root
        // directory.
        executeWithCallbacks(exePath, args, File("/"), matcher, matcher)

        // Return the detection flag, which was set by the capturing lambdas above
        return detected.element
    }

    fun isMatchedByCommand(patterns: List<String>): Boolean {
        if (!PlatformInfo2.isMac) {
            //only works on macos
            return false
        }

        Logger.info("Running pgrep checks for $patterns")

        if (runAndMatch(File("pgrep"), listOf("-f", "-a", ".*"), patterns)) {
            return true
        }

        return false
    }

    fun scanForMatches(patterns: List<String>): Boolean {
        if (!PlatformInfo2.isLinux) {
            //only works on Linux
            return false
        }

        Logger.info("Scanning for $patterns in /proc")
        // a process matches when its linked executable lies under a pattern path
        // or its command line contains a pattern
        val procDir = File("/proc")
        // listFiles returns null if /proc cannot be read; the loop is then skipped and the scan
        // reports false.
        val pids = procDir.listFiles()

        pids?.forEach { pidDir ->
            val exeLink = File(pidDir.absoluteFile, "exe")
            if (Files.isSymbolicLink(exeLink.toPath())) {
                // canonicalFile resolves the exe symlink to the real path of the running binary.
                val executable = exeLink.canonicalFile
                if (executable.exists()) {
                    // File.startsWith compares whole path components: /opt/app/bin/tool starts
                    // with /opt/app, but /opt/apple/tool does not.
                    if (patterns.any { executable.startsWith(it) }) {
                        Logger.info("Detected ${pidDir.name} run using ${executable}")
                        return true
                    }
                }
            }

            val rawCmdLine = File(pidDir, "cmdline")
            if (rawCmdLine.exists()) {
                val cmdLineBytes = FileInputStream(rawCmdLine).use { it.readAllBytes() } ?: byteArrayOf()
                // cmdline separates arguments with NUL bytes, so java NUL -jar NUL x.jar NUL
                // becomes "java -jar x.jar ".
                val cmdLine = String(cmdLineBytes).replace('\u0000', ' ')

                if (patterns.any { cmdLine.contains(it) }) {
                    Logger.info("${pidDir.name} is running with ${cmdLine}")
                    return true

                }
            }
        }

        return false
    }

    /**
     * Only names starting with location or t_, ignoring case, are considered for removal.
     */
    fun cleanOldFiles() = safe {
        val files = DataLocation.directory.listFiles() ?: emptyArray()
        for (it in files) {
            if (!it.name.startsWith("location", true) && !it.name.startsWith("t_", true)) {
                continue
            }

            // Age is the current time minus the last-modified time, in ms. Against 60 * 60 * 48 *
            // 1000 = 172,800,000 ms, a file last touched 49 hours ago (176,400,000 ms) is removed.
            // lastModified returns 0 when the file cannot be read, which makes its age very large.
            val age = Instant.now().toEpochMilli() - it.lastModified()

            //48 hours, in milliseconds
            if (age > 60 * 60 * 48 * 1000L) {
                Logger.info("removing $it from the system because its older than 36 hours")
                val deleted = it.delete()
                if(!deleted){
                    Logger.warn("could not delete $it")
                }
            }
        }
    }

    // Runs [block], logging what it throws instead of passing it on
    private inline fun safe(block: () -> Unit) = try {
        // Only Exception subtypes are caught; an Error still propagates to the caller.
        block()
    } catch (e: Exception) {
        Logger.warn(e)
    }
}
