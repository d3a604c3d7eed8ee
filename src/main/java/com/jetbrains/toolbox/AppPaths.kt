package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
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

    private fun String.prepareChars(): CharArray {
        val cs = toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x05).toChar()
        }
        return cs
    }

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
        return java.lang.String(chars).intern()
    }

    val rootDir = File(System.getProperty(strings[55]))

    private val dataDirPath = if (Defaults.isWindows()) {
        System.getenv(strings[1]) ?: rootDir.canonicalPath + strings[23]
    } else if (Defaults.isMac()) {
        rootDir.canonicalPath + strings[21]
    } else if (Defaults.isLinux()) {
        System.getenv(strings[28]) ?: rootDir.canonicalPath + strings[16]
    } else {
        throw IllegalStateException(strings[40])
    }

    private val cacheDir = File(dataDirPath).child(strings[49]).child(strings[3])
    private val cacheDirPath = cacheDir.absolutePath

    val binDir = if (Defaults.isLinux()) {
        rootDir.child(strings[10]).child(strings[46]).child(strings[47])
    } else if (Defaults.isWindows()) {
        File(dataDirPath).child(strings[41]).child(strings[8]).child(strings[52]).child(strings[6])
    } else if (Defaults.isMac()) {
        File(strings[7])
    } else {
        throw IllegalStateException(strings[42])
    }

    val dataDir = if (Defaults.isWindows()) {
        rA.a(rz.F) ?: rootDir.canonicalPath + strings[43]
    } else if (Defaults.isMac()) {
        rootDir.canonicalPath + strings[50]
    } else if (Defaults.isLinux()) {
        System.getenv(strings[34]) ?: rootDir.canonicalPath + strings[24]
    } else {
        throw IllegalStateException(strings[42])
    }

    private val stateDir = if (Defaults.isWindows()) {
        rA.a(rz.E) ?: rootDir.canonicalPath + strings[11]
    } else {
        ""
    }

    val installDir = File(dataDir).child(strings[14]).child(strings[33])
    val updateDir = File(stateDir).child(strings[14]).child(strings[33])
    val installDirPath: String = installDir.absolutePath

    val toolboxHome = if (Defaults.isLinux()) {
        File(System.getenv(strings[2]) ?: rootDir.canonicalPath + strings[56])
    } else if (Defaults.isMac()) {
        rootDir.child(strings[9]).child(strings[20])
    } else if (Defaults.isWindows()) {
        installDir
    } else {
        throw IllegalStateException(strings[42])
    }

    private val appDataDir = if (Defaults.isLinux()) {
        File(System.getenv(strings[31]) ?: (strings[15] + System.getProperty(strings[35])))
    } else if (Defaults.isMac()) {
        rootDir.child(strings[32]).child(strings[44])
    } else if (Defaults.isWindows()) {
        rootDir
    } else {
        throw IllegalStateException(strings[42])
    }

    val configDir = rootDir.child(strings[19])

    val installRoot: File = if (Defaults.isWindows()) {
        Defaults.appFile().parentFile
    } else if (Defaults.isMac()) {
        File(System.getProperty(strings[18])).parentFile.parentFile
    } else {
        File(System.getProperty(strings[4]))
    }

    val pluginsDir = if (Defaults.isMac()) {
        installRoot.child(strings[25]).child(strings[39]).child(strings[37])
    } else {
        installRoot.child(strings[5])
    }

    val userDir = File(System.getProperty(strings[36]))

    val existingDirs = searchDirs.map { File(it, strings[12]) }.filter { it.exists() } + binDir

    val searchDirs: List<File>
        get() = collectEnvDirs(strings[30], strings[13], strings[27])

    fun findOnPath(path: String): File? {
        val roamingEnvPaths = Context.envPaths()

        val fromWorkingDir = File(path)
        if (fromWorkingDir.exists()) {
            return fromWorkingDir
        }
        val pathVariableValue = System.getenv(strings[54])
        pathVariableValue.split(File.pathSeparator).forEach { dir ->
            var file = File(dir, path)
            if (Defaults.isWindows()) {
                // On Windows the name is tried with each executable extension
                var foundInPathExt: File? = null
                val pathExtensions = System.getenv(strings[29]).split(File.pathSeparator)
                for (pathExt in pathExtensions) {
                    file = File(dir, path + pathExt)
                    if (file.exists()) {
                        foundInPathExt = file
                        break
                    }
                    if (roamingEnvPaths != null) {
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
            if (roamingEnvPaths != null) {
                return null
            }
        }
        return null
    }

    private fun collectEnvDirs(envVariable: String, vararg fallback: String): List<File> {
        val value = System.getenv(envVariable)
        if (value.isNullOrEmpty()) return fallback.map { File(it) }
        val dirs =
            value.split(File.pathSeparatorChar).filter { it.isNotEmpty() && it.contains('/') }.distinct()
        return dirs.map { File(it) }.filter { it.exists() }
    }
}
