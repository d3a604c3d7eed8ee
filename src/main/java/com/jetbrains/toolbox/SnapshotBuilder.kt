package com.jetbrains.toolbox

import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class SnapshotBuilder(private val orderProvider: OrderProvider, private val valueStore: ValueStore,
                      private val pluginContext: PluginContext, private val sessionManager: SessionManager) {

    private val lock: ReentrantLock = ReentrantLock()

    private val initialized = mutableSetOf<CacheRequest>()

    fun buildSnapshot(moduleParts: List<ProductInfo>, legacyParts: List<SettingsHolder>, wrapperResults: List<Context>,
                      repositoryEnvironments: List<Context>, fetched: List<Context>, projects: List<Project>, providers: List<Handler>
    ): CheckRequest {
        val wrapperParts = ArrayList<ItemEntry>()
        val wrapperItems = ArrayList<UpdateTracker>()
        val pkgItems = ArrayList<ProjectEntry>()
        buildWrappers(wrapperResults, wrapperParts, orderProvider)
        buildWrappers(repositoryEnvironments, wrapperParts, orderProvider)
        installItems(wrapperParts)
        state(providers, wrapperParts)
        existing(moduleParts, wrapperParts, wrapperItems)
        deriveParts(wrapperResults, legacyParts, wrapperParts, wrapperItems)
        cleanUp(fetched, wrapperParts)
        assignProcs(projects, pkgItems)
        model(wrapperParts)
        sortTrackers(wrapperItems)
        sortProjects(pkgItems)
        return CheckRequest(wrapperParts, wrapperItems, pkgItems)
    }

    private fun assignProcs(pkg: List<Project>, list: MutableList<ProjectEntry>) {
        pkg.forEach {
            list.add(ProjectEntry(it))
        }
    }

    private fun cleanUp(environments: List<Context>, wrapperParts: List<ItemEntry>) {
        wrapperParts.forEach { wrapper ->
            val matched = ArrayList<Context>()
            matched.addAll(PluginFileResolver.instance.selectCandidates(environments, wrapper))
            if (matched.isEmpty()) {
                matched.add(wrapper.environment())
            }
            wrapper.orderCandidates(matched)
        }
    }

    private fun deriveParts(environments: List<Context>, legacy: List<SettingsHolder>, itemParts: List<ItemEntry>,
                            wrapperItems: List<UpdateTracker>) {
        for (part in itemParts) {
            part.resolveBundle(PatchResolver(environments, legacy))
        }
    }

    private fun existing(ruleList: List<ProductInfo>, itemParts: List<ItemEntry>, wrapperItems: MutableList<UpdateTracker>) {
        val builders = ruleList.sortedWith(ProductInfo.VersionComparator)
        val seen = mutableSetOf<Pair<*, *>>()
        for (rule in builders) {
            val expiration = rule.releaseInstant
            if (expiration == null || expiration >= Instant.now()) {
                val key = rule.name to (rule.channel to rule.version)
                if (key !in seen) {
                    seen.add(key)
                    var found = false
                    for (part in itemParts) {
                        found = part.offerCandidate(rule) or found
                    }
                    for (item in wrapperItems) {
                        found = item.addRelease(rule) or found
                    }
                    if (!found) {
                        wrapperItems.add(UpdateTracker(rule))
                    }
                }
            }
        }
        // Finalize wrappers
        for (item in wrapperItems) item.sortReleases()
        for (part in itemParts) for (wrapper in wrapperItems) if (wrapper.productCode == part.id()) {
            if (part.isVirtual()) {
                val product = wrapper.findReleaseFor(part.selectedRef.buildNumber)
                if (product != null) {
                    part.acceptRelease(product)
                }
            }
            wrapper.addFeature(part.selectedRef.version)
        }
    }

    private fun state(providers: List<Handler>, buildParts: List<ItemEntry>) {
        buildParts.forEach { buildPart ->
            if (!buildPart.isVirtual()) {
                val key = buildPart.key()
                val data = newObject()
                providers.forEach { modifier ->
                    val result = try {
                        modifier.buildResult(buildPart.selectedRef)
                    } catch (ex: Throwable) {
                        Logger.warn(STRINGS[5] + modifier.getName() + STRINGS[17] + key + STRINGS[1] + ex.message)
                        null
                    }
                    result?.let { node ->
                        data.replace(modifier.getName(), node)
                    }
                }
                buildPart.setExtraDataFrom(data)
            }
        }
    }

    private fun installItems(interop: List<ItemEntry>) {
        for (item in interop) {
            val rawId = item.key()
            Logger.debug(STRINGS[11] + rawId + STRINGS[15] + item.candidates.size)
            val providerItems = if (!item.isVirtual()) {
                try {
                    valueStore.read(rawId) ?: newObject()
                } catch (ex: Throwable) {
                    Logger.warn(ex, STRINGS[8] + rawId + STRINGS[10] + ex.message + STRINGS[14])
                    newObject()
                }
            } else {
                newObject()
            }
            val environmentKey = pluginContext.entryFor(item.id())
            lock.withLock {
                if (rawId !in initialized) {
                    item.recordTimestamps(providerItems, environmentKey)
                    try {
                        valueStore.withEntry(rawId, CleanupAction)
                    } catch (ex: Throwable) {
                        Logger.debug(ex, STRINGS[6]!!)
                    }
                    initialized += rawId
                }
            }
            item.selectCurrent(environmentKey)
            item.initialize(providerItems)
            item.setAcceptedFor(environmentKey)
        }
    }

    private fun model(parts: MutableList<ItemEntry>) {
        parts.forEach { part ->
            part.registerCurrentVersion()
        }
        parts.sortWith(ItemEntry.comparator)
    }

    private fun sortTrackers(trackers: MutableList<UpdateTracker>) {
        trackers.forEach { tracker ->
            tracker.sortReleases()
        }
        trackers.sortWith(UpdateTracker.comparator)
    }

    private fun sortProjects(entries: MutableList<ProjectEntry>) {
        entries.forEach { entry ->
            entry.prepare()
        }
        entries.sortWith(ProjectEntry.comparator())
    }

    private fun buildWrappers(environments: List<Context>, built: MutableList<ItemEntry>, orders: OrderProvider) {
        environments.forEach { installPart ->
            var found = false
            var installed = false
            built.forEach { builtItem ->
                found = builtItem.addIfSameChannel(installPart) or found
                installed = (builtItem.id() == installPart.id && !builtItem.isVirtual()) or installed
            }
            if (!found) {
                val order = orders.currentState().indexOf(installPart.id, installPart.channel)
                val builtItem = ItemEntry(installPart).apply {
                    this.order = order
                    setForced(installed && installPart.isActive())
                }
                built.add(builtItem)
            }
        }
    }

    companion object {
        // Log message fragments, kept encoded and decoded when the class loads.
        private val STRINGS: Array<String?> = arrayOfNulls<String>(20).also { table ->
            val next = decodeInto(table, 0, "", 8, 16)
            decodeInto(table, next, "", 10, 106)
        }

        private fun decodeInto(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(key, mask(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
                offset++
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 46
                    1 -> 59
                    2 -> 25
                    3 -> 39
                    4 -> 53
                    5 -> 47
                    else -> 30
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
