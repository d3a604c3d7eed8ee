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
    private val progress: AppStore,
) : ToolboxActionBase() {

    override val name: String get() = strings[14]

    companion object {
        private val strings = decodeStrings()

        val companion = PluginFileResolver.instance

        // Decodes the class's scrambled string table.
        private fun decodeStrings(): Array<String> {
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
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x31).toChar()
            }
            return cs
        }

        private fun unscramble(key: Int, cs: CharArray): String {
            for (j in cs.indices) {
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

    private fun hasStorage(o: Context): Boolean {
        return o.app().asset != null
    }

    override fun install(o: Context) {
        if (!hasStorage(o)) return
        pushCache(o)
    }
    override fun installFrom(o: Context, other: Context) {
        if (!hasStorage(o)) return
        pushCache(o)
    }

    override fun prepare(o: Context) {}

    override fun beforeInstall(o: Context) {
        if (!hasStorage(o)) return
        pullCache(o)
    }

    override fun update(o: Context) {}

    fun collectValues(s: String): Set<String> {
        val set = LinkedHashSet<String>()
        val set1 = LinkedHashSet<String>()
        for (env in repository.getInstalled()) {
            if (env.id == s && !set.contains(env.installPath)) {
                set.add(env.installPath)
                val r = cache.readFrom(env)
                val s1 = if (r != null) companion.getStringValue(r) else null
                if (s1 != null) {
                    set1.add(s1)
                }
            }
        }
        return set1
    }

    fun uniqueName(s: String): String {
        val set = collectValues(s)
        if (!set.contains("")) return ""
        var i = 0
        while (i < 100000) {
            val s1 = StringBuilder().append(strings[24]).append(i).toString()
            if (!set.contains(s1)) {
                val s2 = s1
                return s2
            }
            i++
        }
        val s1 = StringBuilder().append(strings[19]).append(set.joinToString()).toString()
        val s2 = s1
        throw IllegalStateException(s2)
    }

    // Returns the child object stored under the key, creating and attaching it when missing.
    internal fun getOrCreateNode(r: ObjectNode): ObjectNode {
        val n = r.get(strings[16])
        val r1 = n as? ObjectNode
        if (r1 != null) return r1
        val r3 = newObject()
        r.replace(strings[16], r3)
        return r3
    }

    fun getOrAssignName(o: Context): String {
        val r = cache.readFrom(o)
        val s = if (r != null) companion.getStringValue(r) else null
        val s1 = s
        if (s1 != null) return s1
        val s2 = uniqueName(o.id)
        Logger.debug(StringBuilder().append(strings[25]).append(s2).append('\'').toString())
        cache.withEntry(o.provider(), SetHeaderAction(this, s2))
        return s2
    }

    fun readValue(o: CacheRequest): String? {
        val s = getByPath(cache.read(o), strings[33], strings[10]).optString()
        return if (s.length > 0) s else null
    }

    fun updateValue(o: CacheRequest, s: String) {
        cache.withEntry(o, SetParamAction(this, s))
    }

    private fun syncFiles(o: Context, z: Boolean) {
        val p1 = o.app().asset
        if (p1 != null) {
            val p2 = p1
            val s = getOrAssignName(o)
            val file = companion.findSingleFile(File(o.installPath))
            val s1 = readValue(o.provider())
            val s2 = s1 ?: ""
            val x: Pair<List<String>, String>
            if (z) {
                if (s2.length > 0) {
                    Logger.debug(StringBuilder().append(strings[31]).append(s2).toString())
                    Logger.debug(StringBuilder().append(strings[7]).append(o.app().version).toString())
                    if (s2 == o.app().version) {
                        Logger.debug(strings[2])
                        return
                    }
                    x = p2.fetchNames() to o.app().version
                } else {
                    Logger.debug(strings[18])
                    x = p2.fetchKeys() to o.app().version
                }
            } else {
                if (s2.length == 0) {
                    Logger.debug(strings[0])
                    return
                }
                Logger.debug(StringBuilder().append(strings[32]).append(s2).toString())
                Logger.debug(StringBuilder().append(strings[22]).append(o.app().version).toString())
                if (s2 != o.app().version) {
                    Logger.debug(strings[12])
                    return
                }
                x = p2.fetchEntries() to ""
            }
            val x1 = x
            val list = x1.first
            val s3 = x1.second
            updateValue(o.provider(), s3)
            val collection = companion.replaceInAll(list, s)
            val list1 = collection + listOf(StringBuilder().append(strings[26]).append(DataLocation.directory.resolveChild(StringBuilder().append(strings[15]).append(DateTimeFormatter.ofPattern(strings[13]).format(LocalDateTime.now())).append(strings[27]).toString())).toString())
            try {
                ProcessTools.executeWithTimeout(file, list1)
            } catch (e1: Throwable) {
                Logger.info(e1, strings[29])
                updateValue(o.provider(), s2)
            }
            return
        }
        val s = strings[21]
        throw IllegalStateException(s)
    }

    private fun pullCache(o: Context) {
        val s = StringBuilder().append(strings[11]).append(o.app().displayName).append(strings[28]).toString()
        Logger.debug(s)
        val mq1 = progress.createTask(s, InstallState.INDETERMINATE)
        try {
            syncFiles(o, false)
        } finally {
            mq1.addProgress(1L)
            mq1.release()
        }
    }

    private fun pushCache(o: Context) {
        val s = StringBuilder().append(strings[34]).append(o.app().displayName).append(strings[6]).toString()
        Logger.debug(s)
        val mq1 = progress.createTask(s, InstallState.INDETERMINATE)
        try {
            syncFiles(o, true)
        } finally {
            mq1.addProgress(1L)
            mq1.release()
        }
    }

}
