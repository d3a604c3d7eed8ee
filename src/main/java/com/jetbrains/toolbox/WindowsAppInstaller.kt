/*
 * Windows installer that replaces the installed application folder, manages its shortcut and
 * registry entries, and calls external programs. installFromPath runs swapDirectories, reports the
 * result to installFile and fails if the swap did not finish. applyIfEnabled and applyUpdate add
 * or remove integration entries, and rollback removes them. The string table lives in the
 * companion object and is decoded when the class initialises.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class WindowsAppInstaller(argumentList: ArgumentList, appFile: File) : InstallerBase(argumentList, appFile) {
    /**
     * The path argument is unused; the target always comes from getAppFile. Any Throwable from the
     * swap is logged and leaves success false, but installFile still runs with that flag before
     * fail is called.
     */
    override fun installFromPath(path: String) {

        var success = false
        try {
            swapDirectories(getAppFile())
            success = true
        } catch (th: Throwable) {
            Logger.warn(th, "${strings[34]}${th.message}")
        }

        installFile(getAppFile(), success)

        if (!success) {
            fail(strings[10])
        }


    }

    /**
     * Nothing happens when the state's first flag is set. Otherwise the shortcut and registration
     * come first, then the update setting is applied.
     */
    override fun applyIfEnabled(enabled: Boolean) {
        if(state.hasFirstFlag()){
            return
        }
        FileIo.createDefaultShortcut()
        FileIo.registerApplication(strings[7], PlatformInfo2.dataDir)
        applyUpdate(enabled)
    }


    /**
     * True makes sure the registry entry exists; false removes it if it is present.
     */
    override fun applyUpdate(enabled: Boolean) {
        if (enabled) {
            FileIo.ensureRegistryEntry()

            return
        }
        FileIo.removeRegistryEntryIfPresent()
    }

    /**
     * The folder is shown only when a program is found on the path, and the canonical form of the
     * path is used.
     */
    override fun applyPath(path: String) {
        if (AppPaths.findOnPath(strings[11]) == null) {
            Logger.info(strings[22])
            return
        }
        FileIo.revealInExplorer(File(path).canonicalPath)
    }

    /**
     * If the external program is found and launched, the base check is skipped completely; only
     * otherwise is the fallback logged and deferred to super.
     */
    override fun checkPathAllowed(path: String) {
        if(AppInstallerFactory.runIfOnPath(strings[4], strings[44], "${strings[30]}${path}\"")){
            return
        }
        Logger.debug("${strings[35]}${path}${strings[1]}")
        super.checkPathAllowed(path)
    }

    /**
     * Undoes the shortcut, update entry and registration, then deletes two HKCU keys.
     */
    override fun rollback() {
        FileIo.deleteDefaultShortcut()
        FileIo.removeRegistryEntryIfPresent()
        FileIo.unregisterApplication(strings[42])
        FileIo.deleteRegistryKey(RegistryHive.HKCU, strings[41])
        FileIo.deleteRegistryKey(RegistryHive.HKCU, strings[3])
    }

    override val productName: String get() {
        return strings[5]
    }


    override fun createOperation(store: ValueStore): ToolboxActionBaseWithFiles{
        return StaleEntryCleaner(strings[24], store)
    }

    /**
     * Launches the program as the user with no working directory; if it is not found, only a log
     * line is written.
     */
    override fun clearState() {

        val cleanerPath = AppPaths.findOnPath(strings[2])

        if(cleanerPath == null){
            Logger.info(strings[8])
            return
        }

        ProcessTools.execute(
            cleanerPath,
            listOf(strings[6]),
            null,
            mode = ExecutionMode.RunAsUser
        );



    }

    private fun getAppFile(): File {
        return AppPaths.installDir.resolveChild(strings[36])
    }

    /**
     * Swaps folders in this order: clear the old sibling, clear the new sibling, copy installRoot
     * into the new one, move the current folder aside to old, move new into place, then delete
     * old. The new and old paths are the app path plus a suffix.
     */
    private fun swapDirectories(appFile: File): Boolean {

        val appFilePath = appFile.absolutePath

        Logger.debug("${strings[18]}${AppPaths.installRoot}${strings[27]}${appFilePath}")
        // target folders
        val newFolder = File("${appFilePath}${strings[9]}")

        val oldFolder = File("${appFilePath}${strings[12]}")

        if (oldFolder.exists()) {

            Logger.debug("${strings[39]}${oldFolder.absolutePath}${strings[32]}")

            try {
                deleteRecursively(oldFolder);
            } catch (th: Throwable) {
                fail("${strings[16]}${strings[31]}${th.message}", th)
            }
        }

        // Creating and then deleting the old folder runs even when it did not exist, so no old
        // folder is left before the move.
        try {
            oldFolder.mkdirs()
            deleteRecursively(oldFolder)
        } catch (th: Throwable) {
            fail("${strings[28]}${strings[19]}${th.message}", th)
        }

        if (newFolder.exists()) {
            Logger.debug("${strings[0]}${newFolder.absolutePath}${strings[20]}")
            try {
                deleteRecursively(newFolder);
            } catch (th: Throwable) {
                fail("${strings[28]}${strings[19]}${th.message}", th)
            }
        }


        try {
            AppPaths.installRoot.copyRecursively(newFolder);
        } catch (th: Throwable) {
            fail("${strings[28]}${strings[19]}${th.message}", th)
        }

        if (appFile.exists()) {
            var movedAside = false
            // 0..5 is inclusive, so the move is tried six times, 1 ms apart, before giving up.
            for (i in 0..5) {
                try {
                    // move the current installation out of the way
                    appFile.moveFile(oldFolder);
                    movedAside = true;
                    break
                } catch (ignored: Throwable) {
                    Thread.sleep(1)
                    continue
                }
            }

            if(!movedAside){
                    fail(
                        "${strings[38]}${appFile.absolutePath}${strings[43]}${oldFolder.absolutePath}${strings[33]}"
                    )
            }
        }



        try {
            newFolder.moveFile(appFile)
        } catch (th: Throwable) {
            // Moving old back onto the app path restores the previous installation before failing.
            oldFolder.moveFile(appFile)
            fail("${strings[23]}${newFolder.absolutePath}${strings[43]}${appFile.absolutePath}${strings[40]}")
        }


        // cleanup
        deleteRecursively(oldFolder)

        Logger.debug("${strings[15]}$appFile${strings[25]}")

        return true
    }

    /**
     * Holds the 45-entry table for this class. Decoding runs two passes, the first with key 83 and
     * chunk length 8, the second with key 10 and length 4.
     */
    companion object {
        // string table, stored as XOR-encoded chunks and decoded when the class is initialised
        private val strings: Array<String> = decodeStrings()

        /**
         * This mask table is separate from the factory's. For example, with key 83 at index 9, 9 %
         * 7 = 2 selects 88, and 83 xor 88 = 11.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 6
                    1 -> 75
                    2 -> 88
                    3 -> 69
                    4 -> 103
                    5 -> 57
                    else -> 25
                }

                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Only one-character chunks change here, XOR-ed with 0x19.
         */
        private fun toKeyChars2(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(45)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 8
            var position = -1
            var key = 83
            var lastPart = false

            while (true) {
                position++
                val chunk = data.substring(position, position + chunkLength)
                decoded[count++] = decodeString(key, toKeyChars2(chunk))
                position += chunkLength
                if (position < dataLength) {
                    // each chunk is preceded by its length
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                dataLength = "".length
                chunkLength = 4
                position = -1
                key = 10
                lastPart = true
            }

            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }
    }

}
