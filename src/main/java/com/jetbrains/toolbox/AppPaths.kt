/*
 * Resolves per-platform filesystem locations such as data, cache, binary, install, config and
 * plugin directories, and finds files on the executable search path. Every name and path fragment
 * comes from the decoded string table at the top of the object, so that table must stay declared
 * first: Kotlin initializes object properties in declaration order. The platform-dependent
 * properties branch on the PlatformInfo2 flags, and those that test all three platforms throw
 * IllegalStateException for any other OS. Where an environment variable is consulted, its value
 * wins over a fallback built from rootDir.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File

object AppPaths {

    // String table decoded from two blobs of length-prefixed chunks, each blob with its own key
    private val strings: Array<String> = run {
        val decoded = arrayOfNulls<String>(57)
        var count = 0
        var blob = ""
        var length = blob.length
        var chunkLength = '%'.code
        var pos = -1
        var key = 91
        var secondBlob = false
        while (true) {
            pos++
            decoded[count++] = decryptString(key, blob.substring(pos, pos + chunkLength).prepareChars())
            pos += chunkLength
            if (pos < length) {
                chunkLength = blob[pos].code
                continue
            }
            if (secondBlob) {
                break
            }
            secondBlob = true
            blob = ""
            length = blob.length
            chunkLength = '\t'.code
            pos = -1
            key = 122
        }
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }

    /**
     * Only a one-character chunk gets this extra XOR with 0x05 before the positional decode.
     */
    private fun String.prepareChars(): CharArray {
        val cs = toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x05).toChar()
        }
        return cs
    }

    /**
     * Each character is XORed with the key combined with a mask picked by index modulo 7, so the
     * mask cycle repeats every seven characters; for key 91 at index 0 the value is 91 xor 0x01 =
     * 90, and index 7 uses the same value.
     */
    private fun decryptString(k: Int, chars: CharArray): String {
        chars.forEachIndexed { i, c ->
            val mask = when (i % 7) {
                0 -> 0x01
                1 -> 0x06
                2 -> 0x0C
                3 -> 0x46
                4 -> 0x44
                5 -> 0x6D
                else -> 0x05
            }
            val lit = k xor mask
            chars[i] = (c.code xor lit).toChar()
        }
        // Each decoded entry is interned, so equal table entries share one String instance.
        return java.lang.String(chars).intern()
    }

    val rootDir = File(System.getProperty(strings[55]))

    private val dataDirPath = if (PlatformInfo2.isWindows) {
        System.getenv(strings[1]) ?: rootDir.canonicalPath + strings[23]
    } else if (PlatformInfo2.isMac) {
        rootDir.canonicalPath + strings[21]
    } else if (PlatformInfo2.isLinux) {
        System.getenv(strings[28]) ?: rootDir.canonicalPath + strings[16]
    } else {
        throw IllegalStateException(strings[40])
    }

    /**
     * The cache location is two nested children below the platform data path, fixed at
     * initialization.
     */
    private val cacheDir = File(dataDirPath).resolveChild(strings[49]).resolveChild(strings[3])
    private val cacheDirPath = cacheDir.absolutePath

    val binDir = if (PlatformInfo2.isLinux) {
        rootDir.resolveChild(strings[10]).resolveChild(strings[46]).resolveChild(strings[47])
    } else if (PlatformInfo2.isWindows) {
        File(dataDirPath).resolveChild(strings[41]).resolveChild(strings[8]).resolveChild(strings[52]).resolveChild(strings[6])
    } else if (PlatformInfo2.isMac) {
        File(strings[7])
    } else {
        throw IllegalStateException(strings[42])
    }

    val dataDir = if (PlatformInfo2.isWindows) {
        // On Windows the shell's local application data folder is used, with a rootDir-based path
        // only if the lookup returns null.
        Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData) ?: rootDir.canonicalPath + strings[43]
    } else if (PlatformInfo2.isMac) {
        rootDir.canonicalPath + strings[50]
    } else if (PlatformInfo2.isLinux) {
        System.getenv(strings[34]) ?: rootDir.canonicalPath + strings[24]
    } else {
        throw IllegalStateException(strings[42])
    }

    private val stateDir = if (PlatformInfo2.isWindows) {
        Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData) ?: rootDir.canonicalPath + strings[11]
    } else {
        ""
    }

    /**
     * installDir and updateDir use the same two child names but sit under different bases.
     */
    val installDir = File(dataDir).resolveChild(strings[14]).resolveChild(strings[33])
    val updateDir = File(stateDir).resolveChild(strings[14]).resolveChild(strings[33])
    val installDirPath: String = installDir.absolutePath

    val toolboxHome = if (PlatformInfo2.isLinux) {
        File(System.getenv(strings[2]) ?: rootDir.canonicalPath + strings[56])
    } else if (PlatformInfo2.isMac) {
        rootDir.resolveChild(strings[9]).resolveChild(strings[20])
    } else if (PlatformInfo2.isWindows) {
        // On Windows toolboxHome is the same File object as installDir.
        installDir
    } else {
        throw IllegalStateException(strings[42])
    }

    private val appDataDir = if (PlatformInfo2.isLinux) {
        File(System.getenv(strings[31]) ?: (strings[15] + System.getProperty(strings[35])))
    } else if (PlatformInfo2.isMac) {
        rootDir.resolveChild(strings[32]).resolveChild(strings[44])
    } else if (PlatformInfo2.isWindows) {
        rootDir
    } else {
        throw IllegalStateException(strings[42])
    }

    val configDir = rootDir.resolveChild(strings[19])

    /**
     * On Windows this depends on PlatformInfo2.dataDir rather than on this object's dataDir.
     */
    val installRoot: File = if (PlatformInfo2.isWindows) {
        PlatformInfo2.dataDir.parentFile
    } else if (PlatformInfo2.isMac) {
        File(System.getProperty(strings[18])).parentFile.parentFile
    } else {
        File(System.getProperty(strings[4]))
    }

    val pluginsDir = if (PlatformInfo2.isMac) {
        installRoot.resolveChild(strings[25]).resolveChild(strings[39]).resolveChild(strings[37])
    } else {
        installRoot.resolveChild(strings[5])
    }

    val userDir = File(System.getProperty(strings[36]))

    /**
     * Evaluated once at initialization; binDir is appended whether or not it exists.
     */
    val existingDirs = searchDirs.map { File(it, strings[12]) }.filter { it.exists() } + binDir

    /**
     * A getter, so the environment is read again on every access.
     */
    val searchDirs: List<File>
        get() = collectEnvDirs(strings[30], strings[13], strings[27])

    /**
     * A path that exists relative to the working directory wins; otherwise PATH entries are tried
     * in order and the first hit is returned.
     */
    fun findOnPath(path: String): File? {
        val fromWorkingDir = File(path)
        if (fromWorkingDir.exists()) {
            return fromWorkingDir
        }
        val pathVariableValue = System.getenv(strings[54])
        pathVariableValue.split(File.pathSeparator).forEach { dir ->
            var file = File(dir, path)
            if (PlatformInfo2.isWindows) {
                // On Windows the name is tried with each executable extension
                var foundInPathExt: File? = null
                // On Windows each listed executable extension is tried, in order, before the bare
                // name.
                val pathExtensions = System.getenv(strings[29]).split(File.pathSeparator)
                for (pathExt in pathExtensions) {
                    file = File(dir, path + pathExt)
                    if (file.exists()) {
                        foundInPathExt = file
                        break
                    }
                }

                foundInPathExt?.let {
                    return it
                }
            }
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    /**
     * The fallback names are returned unchecked, while environment entries are kept only if
     * non-empty, containing '/', and existing; duplicates keep their first position, so on Unix
     * "a:/usr/bin:/usr/bin" yields just /usr/bin.
     */
    private fun collectEnvDirs(envVariable: String, vararg fallback: String): List<File> {
        val value = System.getenv(envVariable)
        if (value.isNullOrEmpty()) return fallback.map { File(it) }
        val dirs =
            value.split(File.pathSeparatorChar).filter { it.isNotEmpty() && it.contains('/') }.distinct()
        return dirs.map { File(it) }.filter { it.exists() }
    }
}
