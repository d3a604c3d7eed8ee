/*
 * Runs an application's configured command when it is installed and when the opposite-direction
 * hook fires, and records which application version that command last ran for. The install hooks
 * call pushCache and beforeInstall calls pullCache. Each wraps syncFiles in a progress task.
 * syncFiles compares the stored version with the app's current version to choose between skipping
 * and running one of the asset's argument lists, and substitutes a per-installation name into
 * those arguments. That name is read from the cache or, on first use, chosen so it does not clash
 * with other installations of the same id and then written back.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

// Runs an environment's configured sync commands after install and before removal,
// remembering the last synced version in the stored metadata.
class CacheSyncer(
    private val cache: ModelEvents,
    private val repository: PluginStorage,
    private val tasks: AppStore,
) : ToolboxActionBase() {

    /**
     * Comes from the companion's string table, which is built once when the companion is
     * initialised.
     */
    override val name: String get() = strings[14]

    companion object {
        private val strings = decodeStrings()

        val fileResolver = PluginFileResolver.instance

        // Decodes the class's scrambled string table.
        private fun decodeStrings(): Array<String> {
            // The table has 36 slots, filled in order across two segments; each chunk's length is
            // read from the character that follows the previous chunk.
            val out = arrayOfNulls<String>(36)
            var count = 0
            var data = ""
            var chunkLength = '['.code
            var key = 84
            var index = -1
            var segment = 0
            while (true) {
                index++
                out[count++] = unscramble(key, flipSingle(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < data.length) {
                    chunkLength = data[index].code
                    continue
                }
                // After the first segment runs out, the loop restarts on the second segment with
                // its own starting length and key; after the second segment it stops.
                if (segment == 1) break
                segment = 1
                data = ""
                chunkLength = '\u000c'.code
                key = 109
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            return out as Array<String>
        }

        private fun flipSingle(s: String): CharArray {
            val cs = s.toCharArray()
            // Chunks shorter than two characters get one extra XOR before the shared unscramble
            // step.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x31).toChar()
            }
            return cs
        }

        private fun unscramble(key: Int, cs: CharArray): String {
            for (j in cs.indices) {
                // The mask cycles with period 7 by character position and is XORed with the
                // segment key, so applying the same step twice restores the input.
                val mix = when (j % 7) {
                    0 -> 84
                    1 -> 119
                    2 -> 117
                    3 -> 27
                    4 -> 64
                    5 -> 35
                    else -> 49
                }
                cs[j] = (cs[j].code xor (key xor mix)).toChar()
            }
            return String(cs).intern()
        }
    }

    /**
     * install, installFrom and beforeInstall return early when this is false, so syncFiles is only
     * entered after the asset was seen to be present.
     */
    private fun hasStorage(context: Context): Boolean {
        return context.app().asset != null
    }

    override fun install(context: Context) {
        if (!hasStorage(context)) return
        pushCache(context)
    }
    /**
     * The second context is not used; this behaves exactly like install.
     */
    override fun installFrom(context: Context, other: Context) {
        if (!hasStorage(context)) return
        pushCache(context)
    }

    override fun prepare(context: Context) {}

    override fun beforeInstall(context: Context) {
        if (!hasStorage(context)) return
        pullCache(context)
    }

    override fun update(context: Context) {}

    /**
     * Walks installed entries with this id and reads each installPath only once. Entries with no
     * settings or no stored name add nothing, and equal names collapse into one entry, in
     * first-seen order.
     */
    fun collectValues(id: String): Set<String> {
        val paths = LinkedHashSet<String>()
        val names = LinkedHashSet<String>()
        for (installation in repository.getInstalled()) {
            if (installation.id == id && !paths.contains(installation.installPath)) {
                paths.add(installation.installPath)
                val settings = cache.readFrom(installation)
                val name = if (settings != null) fileResolver.getStringValue(settings) else null
                if (name != null) {
                    names.add(name)
                }
            }
        }
        return names
    }

    fun uniqueName(id: String): String {
        val taken = collectValues(id)
        if (!taken.contains("")) return ""
        // Tries the prefix followed by 0, 1, 2 and so on up to 99999 and returns the first
        // candidate not already taken. For example, if prefix+0 and prefix+1 are taken, it returns
        // prefix+2.
        var i = 0
        while (i < 100000) {
            val name = StringBuilder().append(strings[24]).append(i).toString()
            if (!taken.contains(name)) {
                return name
            }
            i++
        }
        // Only reached when all 100000 candidates are taken; the message lists every taken name.
        val message = StringBuilder().append(strings[19]).append(taken.joinToString()).toString()
        throw IllegalStateException(message)
    }

    // Returns the child object stored under the key, creating and attaching it when missing.
    internal fun getOrCreateNode(json: ObjectNode): ObjectNode {
        // The safe cast means a non-object value under this key is replaced by a new empty object.
        val existing = json.get(strings[16]) as? ObjectNode
        if (existing != null) return existing
        val created = newObject()
        json.replace(strings[16], created)
        return created
    }

    fun getOrAssignName(context: Context): String {
        val settings = cache.readFrom(context)
        val stored = if (settings != null) fileResolver.getStringValue(settings) else null
        if (stored != null) return stored
        // A new name is chosen from the names already stored by other installations of the same
        // id, then written through the provider entry, so later calls return the stored value.
        val name = uniqueName(context.id)
        Logger.debug(StringBuilder().append(strings[25]).append(name).append('\'').toString())
        cache.withEntry(context.provider(), SetHeaderAction(this, name))
        return name
    }

    fun readValue(request: CacheRequest): String? {
        // Follows a two-key path and treats an empty string like a missing value, so the caller
        // sees null in both cases.
        val value = getByPath(cache.read(request), strings[33], strings[10]).optString()
        return if (value.length > 0) value else null
    }

    fun updateValue(request: CacheRequest, value: String) {
        cache.withEntry(request, SetParamAction(this, value))
    }

    /**
     * Install with a stored version equal to the current one skips; a different stored version
     * uses fetchNames; no stored version uses fetchKeys. In the other direction, it skips when
     * nothing is stored or the versions differ, and uses fetchEntries and clears the stored value
     * only when they match. For example, stored 2.1 with app 2.2 on install runs fetchNames and
     * stores 2.2.
     */
    private fun syncFiles(context: Context, install: Boolean) {
        val asset = context.app().asset
        if (asset != null) {
            val name = getOrAssignName(context)
            val file = fileResolver.findSingleFile(File(context.installPath))
            val syncedVersion = readValue(context.provider()) ?: ""
            val command: Pair<List<String>, String>
            if (install) {
                if (syncedVersion.length > 0) {
                    Logger.debug(StringBuilder().append(strings[31]).append(syncedVersion).toString())
                    Logger.debug(StringBuilder().append(strings[7]).append(context.app().version).toString())
                    if (syncedVersion == context.app().version) {
                        Logger.debug(strings[2])
                        return
                    }
                    command = asset.fetchNames() to context.app().version
                } else {
                    Logger.debug(strings[18])
                    command = asset.fetchKeys() to context.app().version
                }
            } else {
                if (syncedVersion.length == 0) {
                    Logger.debug(strings[0])
                    return
                }
                Logger.debug(StringBuilder().append(strings[32]).append(syncedVersion).toString())
                Logger.debug(StringBuilder().append(strings[22]).append(context.app().version).toString())
                if (syncedVersion != context.app().version) {
                    Logger.debug(strings[12])
                    return
                }
                command = asset.fetchEntries() to ""
            }
            val arguments = command.first
            val version = command.second
            // The new value is stored before the command runs; if the command fails, the catch
            // below puts the previous value back.
            updateValue(context.provider(), version)
            val replaced = fileResolver.replaceInAll(arguments, name)
            // Appends one extra argument that points at a file in the data directory, whose name
            // embeds the current local time in the table's date pattern.
            val commandLine = replaced + listOf(StringBuilder().append(strings[26]).append(DataLocation.directory.resolveChild(StringBuilder().append(strings[15]).append(DateTimeFormatter.ofPattern(strings[13]).format(LocalDateTime.now())).append(strings[27]).toString())).toString())
            try {
                ProcessTools.executeWithTimeout(file, commandLine)
            } catch (e: Throwable) {
                Logger.info(e, strings[29])
                updateValue(context.provider(), syncedVersion)
            }
            return
        }
        // Only reached when the asset is null.
        throw IllegalStateException(strings[21])
    }

    private fun pullCache(context: Context) {
        val title = StringBuilder().append(strings[11]).append(context.app().displayName).append(strings[28]).toString()
        Logger.debug(title)
        // The finally block records progress and releases the task even when syncFiles throws.
        val task = tasks.createTask(title, InstallState.INDETERMINATE)
        try {
            syncFiles(context, false)
        } finally {
            task.addProgress(1L)
            task.release()
        }
    }

    private fun pushCache(context: Context) {
        // Mirrors pullCache with the install branch and a different title.
        val title = StringBuilder().append(strings[34]).append(context.app().displayName).append(strings[6]).toString()
        Logger.debug(title)
        val task = tasks.createTask(title, InstallState.INDETERMINATE)
        try {
            syncFiles(context, true)
        } finally {
            task.addProgress(1L)
            task.release()
        }
    }

}
