/*
 * Scans a folder under the Windows local app data directory and turns the JSON config in each
 * subfolder into a VsInstance. Each subfolder is handled on its own: a missing config is logged
 * and skipped, and any failure while reading or parsing is logged and skipped, so one broken
 * folder does not stop the scan. installedApps runs the scan again on every read, and nothing is
 * cached.
 */
@file:JvmName("InstalledAppScanner")

package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * A table of 16 entries built when the file's class is initialised; the path parts, config name,
 * field keys and log prefixes are all read from it.
 */
private val strings: Array<String> = decodeStrings()

private fun listInstalledApps(): List<VsInstance> {
    // The scan root is the known folder plus two nested names from the table.
    val toolboxPath = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData))
        .resolveChild(strings[13])
        .resolveChild(strings[15])

    Logger.debug("${strings[0]}$toolboxPath")

    val apps = mutableListOf<VsInstance>()

    // listFiles gives null when the path is missing or is not a directory, and that case returns
    // an empty list.
    val files = toolboxPath.listFiles()
    if (files == null) {
        Logger.debug("${strings[8]}$toolboxPath")
        return emptyList()
    }

    // The label lets return@top skip to the next entry without leaving the function.
    files.forEach top@ { appDir ->
        val appConfigJson = appDir.resolveChild(strings[3])
        if (!appConfigJson.exists()) {
            Logger.debug("${strings[9]}$appConfigJson")
            return@top
        }

        // Catching Throwable means an exception from reading, deserialising or field access drops
        // only this entry.
        try {
            val data = appConfigJson.readBytes()
            val parsed = data.deserialize(appConfigJson.path)
            // The version numbers come from the top level, while the names and the settings
            // version come from a nested object.
            val majorVersion = parsed.get(strings[6]).intValue()
            val minorVersion = parsed.get(strings[12]).intValue()

            val extraParsed = parsed.get(strings[10]).optObject()
            val codeName = extraParsed.get(strings[7]).optString()
            val displayName = extraParsed.get(strings[4]).optString()
            val appSettingsMajorVersion = extraParsed.get(strings[2]).intValue()

            val app = VsInstance(appDir, majorVersion, minorVersion, codeName, displayName, appSettingsMajorVersion)

            Logger.debug("${strings[14]}$app")

            apps.add(app)
        } catch (ex: Throwable) {
            Logger.info(ex, "${strings[5]}$appDir")
        }
    }

    return apps
}

/**
 * Every access rescans the disk, so two reads can return different lists.
 */
internal val installedApps: List<VsInstance>
    get() {
        return listInstalledApps()
    }

// Builds the string table from two encoded blocks of length-prefixed chunks
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(16)
    var index = 0
    var data = ""
    var length = "".length
    var chunkLength = '\u0019'.code
    var position = -1
    var key = 5
    var lastPart = false
    // Consumes length-prefixed chunks from the first block, then switches once to the second block
    // and key, and stops when that block ends.
    while (true) {
        position++
        decoded[index++] = decode(key, mask(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            chunkLength = data[position].code
            continue
        }
        if (lastPart) {
            break
        }
        data = ""
        length = "".length
        chunkLength = '+'.code
        position = -1
        key = 41
        lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun mask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only single-character chunks receive this extra XOR.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x79).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The salt repeats with period 7, and each one is combined with the block key.
        val salt = when (i % 7) {
            0 -> 71
            1 -> 123
            2 -> 24
            3 -> 50
            4 -> 127
            5 -> 11
            else -> 121
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
