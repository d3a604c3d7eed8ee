/*
 * Sets up a tool environment: install copies a bundled resource to the settings path, makes sure
 * the bin folder exists, then calls prepareEnvironment, which writes two property maps to a file
 * in that folder and runs an executable found on the path, before install ends with a refresh. All
 * literal text is read by index from STRINGS, which is filled once when the object initializes.
 * runFirstFound starts the first listed app found on the path as the user.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

object SetupRunner {

    // String table decoded once at class initialization
    private val STRINGS: Array<String> = decodeTable()

    fun prepareEnvironment(baseFolder: File, isMac: Boolean) {
        val targetPath = File(baseFolder, STRINGS[35]).absolutePath

        // The environment variable takes priority when set, otherwise the plugins directory is
        // used, and a platform-specific suffix is appended in both cases.
        val pathValue = (System.getenv(STRINGS[19]) ?: AppPaths.pluginsDir.absolutePath) +
                if (isMac) STRINGS[24] else STRINGS[10]

        val installDirPath = AppPaths.installDir.resolveChild(STRINGS[12]).absolutePath

        val map = mapOf(
            STRINGS[42] to installDirPath,
            STRINGS[7] to pathValue,
            STRINGS[27] to STRINGS[17],
            STRINGS[4] to STRINGS[29],
            STRINGS[2] to STRINGS[31],
            STRINGS[8] to STRINGS[21],
            STRINGS[43] to STRINGS[16],
            STRINGS[15] to STRINGS[30],
            STRINGS[14] to STRINGS[36],
            STRINGS[40] to STRINGS[34]
        )

        val extraMap = mapOf(
            STRINGS[26] to STRINGS[6],
            STRINGS[13] to STRINGS[37],
            STRINGS[41] to STRINGS[9],
            STRINGS[5] to STRINGS[28]
        )

        ToolboxAppInstaller.writeProperties(targetPath, map, extraMap)

        Logger.debug(STRINGS[18] + targetPath)

        Logger.debug(STRINGS[0])

        // Anything thrown while locating or running the executable is logged as a warning rather
        // than propagated to install.
        try {
            val executablePath = AppPaths.findOnPath(STRINGS[44])
            if (executablePath == null) {
                fail(STRINGS[45])
            } else {
                val args = listOf(STRINGS[46], STRINGS[39], STRINGS[38])
                ProcessTools.executeWithTimeout(executablePath, args)
            }
        } catch (t: Throwable) {
            Logger.warn(t, STRINGS[32])
        }

    }

    fun install() {
        val location = File(ToolboxAppInstaller.getSettingsPath())
        try {
            // A failed copy is logged, not thrown, so install goes on to create the folder and
            // prepare the environment.
            javaClass.getResourceAsStream(STRINGS[25]).use { input -> FileOutputStream(location).use { output -> input.copyTo(output) } }
        } catch (t: Throwable) {
            Logger.warn(t, STRINGS[11])
        }

        val baseFolder = AppPaths.binDir
        // mkdir creates only the last level, so the parent of binDir has to exist already.
        if(!baseFolder.exists()) baseFolder.mkdir()
        prepareEnvironment(baseFolder, false)
        ToolboxAppInstaller.refresh()
    }

    /**
     * Stops at the first name that resolves. If none does, the last name is run from a fixed
     * directory, so apps must be non-empty because last() throws on an empty list.
     */
    fun runFirstFound(apps: List<String>, args: List<String> = emptyList()) {
        for (app in apps) {
            val pathToApp = AppPaths.findOnPath(app)

            if (pathToApp != null) {
                ProcessTools.executeAsUser(pathToApp, args, null, mode = ExecutionMode.RunAsUser)
                return
            }
        }

        ProcessTools.executeAsUser(File(STRINGS[1], apps.last()), args, null, mode = ExecutionMode.RunAsUser)
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
        val table = arrayOfNulls<String>(47)
        // The returned index is where the second pass starts filling, so both passes write into
        // one table of 47 entries.
        val next = decodeChunks("", '5'.code, 53, table, 0)
        decodeChunks("", '"'.code, 1, table, next)
        return table as Array<String>
    }

    // Each chunk is preceded by a char holding its length; the first length is given
    private fun decodeChunks(encoded: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var pos = 0
        while (true) {
            table[index++] = decode(key, prepare(encoded.substring(pos, pos + length)))
            pos += length
            if (pos >= encoded.length) {
                return index
            }
            length = encoded[pos].code
            pos++
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x55).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a mask that repeats every seven positions. For example,
     * index 9 gives 9 % 7 = 2, so mask 80 is used.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 85
                1 -> 91
                2 -> 80
                3 -> 59
                4 -> 69
                5 -> 13
                else -> 85
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
