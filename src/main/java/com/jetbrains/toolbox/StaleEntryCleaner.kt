/*
 * Manages Windows start-menu shortcuts for an environment and removes stale shortcut files from
 * the application's bin directory. `install`, `installFrom` and `update` call `createShortcuts`,
 * which needs a non-empty `fromVersion`. It creates the main shortcut under the name returned by
 * `saveText`, then one for each checksum-filtered file in the config and update directories whose
 * shortcut target lies under the install path. `update` first deletes the shortcut stored by
 * `loadText` when `buildPath` now yields a different name. `reset` runs on every platform and
 * deletes shortcut files whose targets no longer exist.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class StaleEntryCleaner(private val subDirectory: String, valueStore: ValueStore) : ToolboxActionBaseWithFiles(valueStore) {
    companion object {
        /**
         * Decoded once when the class initializes; messages, suffixes and the tag comparison all
         * read entries by index.
         */
        private val strings: Array<String> = decodeStrings()

        val pathResolver = object : FilePathResolver() {}

        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(18)
            decodeBlock("", 8, 121, result)
            decodeBlock("", 21, 36, result)
            return result.toTypedArray()
        }

        // Each piece is preceded by a char holding its length; the first length is given
        private fun decodeBlock(block: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                out.add(decode(key, block.substring(start, start + length)))
                start += length
                if (start >= block.length) {
                    return
                }
                length = block[start].code
                start++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char piece gets an extra XOR with 5 before the per-index pass.
                chars[0] = (chars[0].code xor 5).toChar()
            }
            for (index in chars.indices) {
                // The mask repeats every seven positions: index 9 uses 9 % 7 = 2, so mask 121,
                // which is combined with `key` by XOR.
                val mask = when (index % 7) {
                    0 -> 45
                    1 -> 10
                    2 -> 121
                    3 -> 80
                    4 -> 15
                    5 -> 13
                    else -> 5
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val name: String
        get() = strings[3]

    override fun reset() {
        // A non-empty `subDirectory` narrows the scan to that child of the bin directory.
        val binDir = if (subDirectory.isNotEmpty()) {
            AppPaths.binDir.resolveChild(subDirectory)
        } else {
            AppPaths.binDir
        }
        Logger.debug(strings[4] + binDir)
        // When `listFiles` returns null, nothing is scanned and nothing is deleted.
        for (file in binDir.listFiles() ?: emptyArray()) {
            val shortcut = FileIo.readShortcut(file)
            // A file is deleted only when it parses as a shortcut and its target path is missing;
            // files `readShortcut` cannot parse are left in place.
            if (shortcut != null && !File(shortcut.target).exists() ) {
                Logger.trace(strings[5] + file)
                file.delete()
            }
        }
    }

    private fun createShortcut(environment: Context, name: String) {
        // On other platforms this returns without creating anything, so `createShortcuts` only
        // logs there.
        if (!PlatformInfo2.isWindows) {
            return
        }

        val shortcutPath = pathResolver.resolvePath(environment)
        val version = getInstalledVersion(environment)
        if (shortcutPath != null) {
            val shortcutName = if (name.endsWith(strings[11])) {
                name
            } else {
                name + strings[14] // suffix
            }
            // The installed version is used as the description; when it is empty, the app's short
            // title is used instead.
            val description = if (version.isEmpty()) {
                environment.app().shortTitle
            } else {
                version
            }
            FileIo.createStartMenuShortcut(shortcutName, description, shortcutPath)
        }
    }

    private fun deleteShortcut(environment: Context, name: String) {
        // Appends the suffix at index 14 when the name lacks it, so a stored name with or without
        // the suffix removes the same shortcut.
        FileIo.deleteShortcut(
                if (name.endsWith(strings[14])) {
                    name
                } else {
                    name + strings[14]
                }
        )
    }

    private fun createShortcuts(environment: Context) {
        // Without a `fromVersion`, neither the main shortcut nor the scanned ones are created, and
        // `saveText` is not called.
        if (environment.app().settings.fromVersion.isEmpty()) {
            return
        }
        val name = saveText(environment)
        createShortcut(environment, name)

        val toolboxPath = environment.installPath
        Logger.trace(strings[6] + toolboxPath)

        // Each directory is skipped if it does not exist, and only files accepted by
        // `ChecksumFileFilter` are read.
        for (directory in listOf(AppPaths.configDir, AppPaths.updateDir.resolveChild(strings[12]))) {
            if (directory.exists()) {
                for (file in directory.listFiles(ChecksumFileFilter) ?: emptyArray()) {
                    val shortcut = FileIo.readShortcut(file)
                    // This is a prefix test on the target string, so any target under the install
                    // path qualifies, and the file's absolute path becomes the shortcut name.
                    if (shortcut != null && shortcut.target.startsWith(toolboxPath)) {
                        Logger.trace(strings[7] + file.absolutePath)
                        createShortcut(environment, file.absolutePath)
                    }
                }
            }
        }
    }

    override fun update(environment: Context) {
        val oldPath = loadText(environment)
        // The old shortcut is removed only when the freshly built name differs from the stored
        // one; otherwise `createShortcuts` recreates it in place.
        if (buildPath(environment, getDisplayName(environment)) != oldPath) {
            deleteShortcut(environment, oldPath)
        }
        createShortcuts(environment)
    }

    override fun uninstall(environment: Context) {
        // Uses the same `fromVersion` guard as creation, so an environment that never got
        // shortcuts skips deletion.
        if (environment.app().settings.fromVersion.isNotEmpty()) {
            deleteShortcut(environment, loadText(environment))
        }
    }

    override fun prepare(environment: Context) {
    }

    override fun buildPath(environment: Context, name: String): String {
        // An abbreviated installed version wins. Without one, name `Editor` and version name `V`
        // give `Editor V`, or just `Editor` when the tag equals entry 15.
        val startMenuItem = getInstalledVersion(environment).abbreviate()
        val localName = if (startMenuItem.isEmpty()) {
            val app = environment.app()
            if (environment.tag != strings[15]) {
                name + ' ' + app.versionInfo.getVersionName()
            } else {
                name
            }
        } else {
            startMenuItem
        }
        // A sub directory is joined with a backslash, so `Apps` gives `Apps\Editor V`.
        return if (subDirectory.isEmpty()) {
            localName
        } else {
            subDirectory + '\\' + localName
        }
    }

    /**
     * Both install paths behave the same: neither deletes an old shortcut, unlike `update`.
     */
    override fun install(environment: Context) {
        createShortcuts(environment)
    }
    override fun installFrom(environment: Context, from: Context) {
        createShortcuts(environment)
    }
}
