/*
 * Reports a context's installation settings and applies received ones, acting as a handler.
 * buildResult reads the app's install locations, the version file they name and the backup
 * property file, and returns the version, the build entry and a common base path. execute first
 * calls buildResult and loads the stored value. It then either clears the store or writes the
 * value back, and afterwards edits the backup file and reinstalls backups when the version or base
 * path differ. Every key and message comes from a string table that the companion object fills
 * once when it is initialized.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

/**
 * Handler that reports the context's installation settings and applies received ones.
 */
class Installer(private val store: ValueStore) : Handler {
    override fun getName(): String {
        return strings[19]
    }

    /**
     * Builds the value describing the context's current settings, or null when there are none.
     */
    override fun buildResult(context: Context): ObjectNode? {
        val locations: InstallLocations? = context.app().icon
        if (locations != null) {
            // An empty description counts as having no settings, so no object is built.
            if (locations.description.isEmpty()) return null

            val result = newObject()
            result.put(strings[27], resolveVersion(locations))

            val info = try {
                loadInfo(context)
            } catch (e: Throwable) {
                fail(strings[16] + strings[4] + e.message, e)
            }

            val buildVersion = info.firstEntry
            result.put(strings[11], buildVersion)

            // Null, which is stored as an empty string below, unless both path properties are the
            // common base plus their expected suffixes.
            val basePath =
                InstallPaths.resolveCommonPath(info.getProperty(strings[7]), info.getProperty(strings[17]))

            result.put(strings[3], basePath ?: "")
            return result
        }
        return null
    }

    /**
     * Applies a received value, but only when buildResult gives a non-null result. Every failure
     * before the version update is passed to fail with the exception's message.
     */
    override fun execute(value: ObjectNode, context: Context) {
        Logger.debug(strings[24] + value)
        val currentResult = try {
            buildResult(context)
        } catch (e: Throwable) {
            fail(strings[28] + strings[18] + e.message, e)
        }
        currentResult?.let { current ->
            val oldValue = try {
                store.readFrom(context)
            } catch (e: Throwable) {
                fail(strings[13] + strings[4] + e.message, e)
            }
            // If the configuration does not exist, create an empty one
            val state = oldValue ?: newObject()

            // Clear the stored entry when the received value carries this flag
            if (ValueStore.reader.readBoolean(value, strings[22]) != null) {
                // The entry is cleared whenever the received value reads a non-null boolean under
                // this key, whether true or false. A failed clear is only logged, and backups are
                // still reinstalled before returning.
                try {
                    store.withEntry(context.provider(), ClearEntry)
                } catch (e: Throwable) {
                    Logger.warn(e, strings[20] + e.message)
                }
                ToolboxPluginInstaller.Backups.install(context)
                return
            }


            // Store the state
            try {
                // This runs before the backup file is checked, so the stored state is written even
                // when the checks below fail.
                this.store.writeTo(context, state)
            } catch (e: Throwable) {
                fail(strings[25] + strings[4] + e.message, e)
            }

            // Fail if the backup file doesn't exist
            val file = InstallPaths.getBackupFile(context)
            if (!file.exists()) {
                fail(strings[10] + file)
            }

            // The backup file is read again here, after the store write, instead of reusing the
            // info from buildResult.
            val existingVersion = loadInfo(context).firstEntry
            val versionName = ValueStore.reader.readString(value, strings[12])
            if (versionName != null) {
                // Each change rewrites the backup file through InstallPaths.withSession and then
                // reinstalls backups, so a change to both the version and the base path installs
                // twice.
                if (existingVersion != versionName) {
                    Logger.debug(strings[14] + existingVersion + strings[1] + versionName)
                    InstallPaths.withSession(file, SetVersionAction(versionName))
                    ToolboxPluginInstaller.Backups.install(context)
                }

                val oldBasePath = ValueStore.reader.readString(current, strings[21])
                val newBasePath = ValueStore.reader.readString(value, strings[3])
                if (oldBasePath != newBasePath) {
                    Logger.debug(strings[5] + oldBasePath + strings[2] + newBasePath)
                    InstallPaths.withSession(file, SetBuildAction(newBasePath))
                    ToolboxPluginInstaller.Backups.install(context)
                }
            } else {
                fail(strings[23])
            }
        }
    }

    /**
     * Loads installation information stored inside the backup file.
     */
    private fun loadInfo(context: Context): PropertyFile {
        val file = InstallPaths.getBackupFile(context)
        return PropertyFile.FACTORY.load(file)
    }

    /**
     * Reads the version from the location's file, falling back to a default.
     */
    private fun resolveVersion(locations: InstallLocations): String {
        val installedVersionPath = locations.label
        val existingVersion =
            PropertyFile.FACTORY.load(installedVersionPath).firstEntry
        // A missing first entry is logged and replaced by a fixed default, so this never returns
        // null.
        if (existingVersion == null) {
            Logger.warn(strings[15] + installedVersionPath)
            return strings[26]
        }
        return existingVersion

    }

    companion object {
        private val strings: Array<String>

        /** The two path properties whose common base the handler reports. */
        internal val pathKeys: Pair<String, String> get() = strings[7] to strings[17]

        // Decodes two string tables, each with its own key; chunk lengths are stored inline
        init {
            // Fills 29 entries from two tables: the first is read with key 105 and a first chunk
            // length of 15, the second with key 45 and a first chunk length of 11.
            val tmpArray = Array<String>(29) {""}
            var count = 0
            var key = 105
            var secondTable = false
            var compString = ""
            var length = compString.length
            var chunkLength = 15
            var pos = -1

            while (true) {
                pos++
                val decoded = decodeString(key, toKeyChars(compString.substring(pos, pos + chunkLength)))
                tmpArray[count++] = decoded
                pos += chunkLength
                // The character after each chunk gives the next chunk's length. With length 15,
                // pos goes from 0 to 15, the character at 15 is read as the length, and the next
                // chunk starts at 16.
                if (pos < length) {
                    chunkLength = compString[pos].code
                    continue
                }
                if (secondTable) {
                    break
                }

                // Continue with the second table and its own key
                secondTable = true
                key = 45
                compString = ""
                length = compString.length
                chunkLength = 11
                pos = -1
            }

            strings = tmpArray
        }

        /**
         * Only a one-character chunk gets its first character XOR-ed with 0x1c; longer chunks pass
         * through unchanged.
         */
        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val ch = chars[i]
                val slot = i % 7
                val magickey = when (slot) {
                    0 ->         115
                    1 ->          15
                    2 ->          53
                    3 ->           7
                    4 ->          75
                    5 ->         119
                    else ->      28
                }
                // Each character is XOR-ed with the key combined with a value that cycles every 7
                // positions. For key 105 at index 0 or 7, that is 105 xor 115 = 26.
                chars[i] = (ch.code xor (key xor magickey)).toChar()
            }
            return String(chars).intern()
        }
    }
}
