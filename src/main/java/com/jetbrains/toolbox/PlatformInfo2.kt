/*
 * Process-wide platform facts, each computed once when the object is first used. Sources are JNA's
 * `Platform` checks, system properties, environment variables and the current process handle. The
 * OS booleans feed the capability predicates (`supportsElevation`, `requiresWriteAccess` and the
 * like) and decide how `dataDir` and `getCharset` are resolved. Every fixed string comes from a
 * table that is decoded first, because the other initializers index into it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

object PlatformInfo2 {
    /**
     * This must stay the first property. Object initializers run in declaration order, so any
     * property declared earlier that reads the table would fail.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Starts with one table entry and is then overwritten by the `init` block. The private setter
     * means only this object can change it.
     */
    var userDataDir: String = strings[6]
        private set

    /**
     * An unsupported OS throws here during object initialization, which makes the whole object
     * unusable. By contrast, `platformTag` falls back to a default entry.
     */
    val platformExecutable: String =
        when {
            Platform.isLinux() -> strings[17]
            Platform.isMac() -> strings[16]
            Platform.isWindows() -> strings[7]
            else -> throw IllegalStateException(strings[12])
        }

    val platformTag: String =
        when {
            Platform.isLinux() -> strings[4]
            Platform.isMac() -> strings[10]
            Platform.isWindows() -> strings[5]
            else -> strings[13]
        }

    /**
     * Captured once, so later reads always return the same id.
     */
    val pid = ProcessHandle.current().pid()

    init {
        userDataDir = strings[15]
    }

    fun getUserHome() = System.getProperty(strings[1])

    fun getUserHomePath(): VersionPath {
        return VersionPath(getUserHome())
    }

    val isMac = Platform.isMac()

    val isLinux = Platform.isLinux()

    val isWindows = Platform.isWindows()

    /**
     * A missing variable becomes an empty string rather than null.
     */
    val userHomeEnv = System.getenv(strings[11]) ?: ""

    private val tempEnv = System.getenv(strings[3]) ?: ""

    private val configEnv = System.getenv(strings[2]) ?: ""

    /**
     * Detected by a substring match on the configuration variable, not by equality.
     */
    val isInSandbox = configEnv.contains(strings[9])

    /**
     * Only Linux queries glibc, through JNA. A failure, such as the library not loading, is logged
     * and yields an empty string, which is also the result on other platforms.
     */
    fun getLibcVersion(): String {
        return if (isLinux) {
            runCatching {
                LibC.INSTANCE.gnu_get_libc_version()
            }.onFailure { it ->
                Logger.warn(it, strings[14])
            }.getOrDefault("")
        } else {
            ""
        }
    }

    /**
     * This is a getter, so it is re-evaluated on every access. Windows uses the current process
     * path.
     */
    val dataDir: File
        get() = if (isWindows) File(FileIo.currentProcessPath) else AppPaths.pluginsDir

    fun getCharset(): Charset {
        // Windows takes its charset from `FileIo` instead of the JVM default.
        return if (isWindows) FileIo.getDefaultCharset() else Charset.defaultCharset()
    }

    // Windows runs an elevated helper where the user may not write
    fun supportsElevation() = isWindows

    // A macOS application may be moved anywhere by its user
    fun allowsAnyLocation() = isMac

    fun requiresWriteAccess() = isLinux || isWindows

    // A sandboxed installation gets its tools from the sandbox, not from the tool feed
    fun supportsToolSources() = !isInSandbox

    // Only Linux reports free-form distribution names, which are mapped to known ones
    fun isOsNameMappingEnabled() = isLinux

    // The string table is stored as two encoded segments of length-prefixed entries
    private fun decodeStrings(): Array<String> {
        // Same length-prefixed, XOR-masked scheme as the installer's table, but with its own keys
        // and mask cycle. The capacity of 18 is only an initial size.
        val decoded = ArrayList<String>(18)
        decodeSegment("", 24, 63, decoded)
        decodeSegment("", 5, 108, decoded)
        return decoded.toTypedArray()
    }

    private fun decodeSegment(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var start = 0
        var length = firstLength
        while (true) {
            // Each entry's length comes from the character just before it; the first entry's
            // length comes from `firstLength`.
            out.add(decode(key, blob.substring(start, start + length)))
            start += length
            if (start >= blob.length) {
                return
            }
            length = blob[start].code
            start++
        }
    }

    private fun decode(key: Int, encoded: String): String {
        val chars = encoded.toCharArray()
        // Single characters carry an extra mask
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x15).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 100
                1 -> 56
                2 -> 46
                3 -> 19
                4 -> 96
                5 -> 20
                else -> 21
            }
            // The mask repeats every seven characters, and each mask is combined with the segment
            // key.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
