/*
 * Builds a list of recent projects from the Windows registry and tracks a set of contexts taken
 * from check requests. The submit method keeps the selected refs of entries whose channel matches
 * one table string and queues a refresh only when that list changes. The clear method queues a
 * forced refresh. The scanProjects method walks per-version subkeys under HKCU and keeps only
 * values that pass prefix, absolute-path and existence checks. Each kept value becomes a Project
 * whose children are the matching installed context followed by all stored contexts. Names, paths
 * and log text come from a string table that the companion builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class LocalEntriesStore(private val appInstallManager: AppInstallManager) : ItemStore() {

    companion object {
        /**
         * Built once when the companion initialises; submit and scanProjects read entries from it
         * only by index.
         */
        private val strings = decodeStrings()

        // Rebuilds the string table from two encoded blobs, each split into length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            // There are 33 slots and count advances once per chunk across both blobs, so more
            // chunks than that would overflow the array.
            val result = Array(33) { "" }
            var count = 0
            var blob = ""
            var length = "".length
            var chunkLength = '\u001c'.code
            var offset = -1
            var key = 119
            var inSecondBlob = false
            while (true) {
                // Offset starts at -1 so this step passes over the length prefix; after each chunk
                // the next chunk's length is read from the char at the new offset.
                offset++
                result[count++] = xorDecode(key, unmask(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue
                }
                // When the first blob runs out, the state is reset with a new key and a new first
                // length for the second blob; running out a second time ends the loop.
                if (inSecondBlob) {
                    break
                }
                blob = ""
                length = "".length
                chunkLength = '$'.code
                offset = -1
                key = 37
                inSecondBlob = true
            }
            return result
        }

        /**
         * Only a one-char input has its char changed, by XOR with 0x5f; longer inputs come back as
         * their chars unaltered.
         */
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask chosen by index mod 7; for index 8 with key 119
         * the mask is 65, so the char is XORed with 54.
         */
        private fun xorDecode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 22
                    1 -> 65
                    2 -> 110
                    3 -> 24
                    4 -> 111
                    5 -> 102
                    else -> 95
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    internal val lock = ReentrantLock()
    /**
     * Replaced whole by submit and read by scanProjects, so a reader gets either the old list or
     * the new one.
     */
    private val contexts = AtomicReference<List<Context>>(emptyList())

    override fun submit(request: CheckRequest) {
        val localContexts = request.entries
            .filter { entry -> entry.channelId == strings[8] }
            .map { entry -> entry.selectedRef }
        // List equality is element by element, so resubmitting the same refs in the same order
        // signals nothing, but reordering them does.
        if (localContexts != contexts.get()) {
            contexts.set(localContexts)
            signal(ChangeEvent.LOCAL_ENTRIES_CHANGED)
        }
    }

    /**
     * The stored contexts are left as they are; only a forced refresh is queued.
     */
    override fun clear() {
        signal(ChangeEvent.FORCED_UPDATE)
    }

    private fun signal(event: ChangeEvent) {
        // Each signal hands a new RefreshTask for this store to the Dispatcher instead of doing
        // the work on the caller's thread.
        Dispatcher.execute(RefreshTask(this, event))
    }

    internal fun scanProjects(): List<Project> {
        val result = mutableListOf<Project>()
        // On other platforms the registry is never read and the result is empty.
        if (!PlatformInfo2.isWindows) return result
        val installed = appInstallManager.getInstalled()
        val productKey = VersionPath(strings[28])
        val basePath = strings[10]
        val hive = RegistryHive.HKCU
        // Each subkey name is treated as a product version and skipped with a debug log when no
        // installed app matches the prefix plus that version.
        FileIo.listSubKeys(hive, basePath).forEach { productVersion ->
            val productName = strings[11] + productVersion
            val context = installed.findByName(productName)
            if (context == null) {
                Logger.debug(strings[15] + productVersion + strings[31])
                return@forEach
            }

            val productVersionKey = VersionPath(productVersion)
            val keyPath: String
            val legacyFormat: Boolean
            // Versions at or above the threshold read values under one suffix; older versions read
            // them under the other.
            if (productKey <= productVersionKey) {
                keyPath = "$basePath\\$productVersion${strings[17]}"
                legacyFormat = true
            } else {
                keyPath = "$basePath\\$productVersion${strings[16]}"
                legacyFormat = false
            }

            FileIo.listValueNames(hive, keyPath).forEach { entry ->
                val originalRecentRoot = FileIo.readValue(hive, keyPath, entry)
                val recentRoot = when {
                    legacyFormat -> {
                        val startIndex = originalRecentRoot.indexOf("")
                        if (startIndex > 0) originalRecentRoot.substring(startIndex) else originalRecentRoot
                    }
                    else -> {
                        // Text before the marker is dropped only when the marker appears after
                        // position 0; otherwise the whole value is kept.
                        val startIndex = originalRecentRoot.indexOf(strings[1])
                        if (startIndex > 0) originalRecentRoot.substring(startIndex) else originalRecentRoot
                    }
                }
                // The prefix check ignores case.
                if (!recentRoot.startsWith(strings[20], true)) {
                    Logger.debug(strings[0] + entry + strings[12] + keyPath + strings[22])
                    return@forEach
                }
                var root = recentRoot.sanitizeString()
                if (recentRoot != root) {
                    Logger.debug(strings[9] + recentRoot + strings[18] + root)
                }
                val folder = File(root)
                if (!folder.isAbsolute) {
                    Logger.debug(strings[19] + root + strings[2] + entry + strings[3] + keyPath + strings[27])
                    return@forEach
                }
                if (!folder.exists()) {
                    Logger.debug(strings[4] + root + strings[6] + entry + strings[3] + keyPath + strings[14])
                    return@forEach
                }
                // The time is the latest of the folder's own time and three files named after the
                // folder inside it; a missing file gives 0 and so never raises the time.
                var modifiedClock = folder.lastModified()
                listOf(strings[23], strings[7], strings[25]).forEach { extension ->
                    File(folder.canonicalPath + File.separator + folder.nameWithoutExtension + extension).lastModified().let {
                        if (it > modifiedClock) {
                            modifiedClock = it
                        }
                    }
                }
                Logger.trace(strings[5] + folder.absolutePath + strings[30] + formatInstant(Instant.ofEpochMilli(modifiedClock)))

                val project = Project(
                    folder.nameWithoutExtension,
                    folder.absolutePath,
                    folder.absolutePath,
                    Instant.ofEpochMilli(modifiedClock)
                )
                // The matched installed context is added first, then every context stored by
                // submit.
                project.addChild(ProductEntry(context, ""))

                contexts.get().forEach {
                    project.addChild(ProductEntry(it, ""))
                }
                result.add(project)
            }
        }
        return result
    }
}
