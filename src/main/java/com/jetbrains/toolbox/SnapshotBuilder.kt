/*
 * Builds a CheckRequest snapshot from installed and available contexts, product releases, patches,
 * projects and handlers. buildSnapshot runs a fixed pipeline: it creates items from contexts,
 * seeds them from the value store and plugin context, and attaches handler output. It then matches
 * items against releases, creating UpdateTrackers for releases no one accepted, and gives each
 * item patch bundles and ordered candidates. Finally every list is prepared and sorted. The lock
 * and the initialized set persist across calls, so timestamp recording and store cleanup run once
 * per key for the builder's lifetime, even under concurrent builds.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class SnapshotBuilder(private val orderProvider: OrderProvider, private val valueStore: ValueStore,
                      private val pluginContext: PluginContext, private val sessionManager: SessionManager) {

    private val lock: ReentrantLock = ReentrantLock()

    /**
     * Keys that have already had timestamps recorded and CleanupAction applied. It is only read or
     * written under lock and never cleared, so each key goes through that step once per builder
     * instance.
     */
    private val initialized = mutableSetOf<CacheRequest>()

    fun buildSnapshot(products: List<ProductInfo>, patches: List<SettingsHolder>, installed: List<Context>,
                      available: List<Context>, allAvailable: List<Context>, projects: List<Project>, handlers: List<Handler>
    ): CheckRequest {
        val items = ArrayList<ItemEntry>()
        val trackers = ArrayList<UpdateTracker>()
        val projectEntries = ArrayList<ProjectEntry>()
        addItems(installed, items, orderProvider)
        addItems(available, items, orderProvider)
        // Runs after both addItems calls, so items created only from available contexts are
        // initialized as well as installed ones.
        initializeItems(items)
        addHandlerData(handlers, items)
        // trackers is still empty here; addReleases is the only step that fills it.
        addReleases(products, items, trackers)
        resolvePatches(installed, patches, items, trackers)
        orderCandidates(allAvailable, items)
        addProjects(projects, projectEntries)
        // Sorting is the last step, so every item, tracker and project is ordered after all other
        // steps have changed it.
        sortItems(items)
        sortTrackers(trackers)
        sortProjects(projectEntries)
        return CheckRequest(items, trackers, projectEntries)
    }

    private fun addProjects(projects: List<Project>, entries: MutableList<ProjectEntry>) {
        projects.forEach {
            entries.add(ProjectEntry(it))
        }
    }

    /**
     * When PluginFileResolver selects no context for an item, the item's own environment becomes
     * its only candidate. This means orderCandidates is never handed an empty list.
     */
    private fun orderCandidates(contexts: List<Context>, items: List<ItemEntry>) {
        items.forEach { item ->
            val matched = ArrayList<Context>()
            matched.addAll(PluginFileResolver.instance.selectCandidates(contexts, item))
            if (matched.isEmpty()) {
                matched.add(item.environment())
            }
            item.orderCandidates(matched)
        }
    }

    private fun resolvePatches(installed: List<Context>, patches: List<SettingsHolder>, items: List<ItemEntry>,
                               trackers: List<UpdateTracker>) {
        for (item in items) {
            // Each item gets its own PatchResolver, built from the same installed contexts and
            // patches.
            item.resolveBundle(PatchResolver(installed, patches))
        }
    }

    private fun addReleases(products: List<ProductInfo>, items: List<ItemEntry>, trackers: MutableList<UpdateTracker>) {
        val sorted = products.sortedWith(ProductInfo.VersionComparator)
        // Deduplicates on (name, (channel, version)), and the first product in VersionComparator
        // order wins. For example, two products named A on channel stable with version 1.0 are
        // reduced to whichever sorts first.
        val seen = mutableSetOf<Pair<*, *>>()
        for (product in sorted) {
            val expiration = product.releaseInstant
            // A product is kept when releaseInstant is null or not earlier than the current time;
            // an instant already in the past drops it.
            if (expiration == null || expiration >= Instant.now()) {
                val key = product.name to (product.channel to product.version)
                if (key !in seen) {
                    seen.add(key)
                    var found = false
                    for (item in items) {
                        // `or` does not short-circuit, so every item and every tracker is offered
                        // the product even after one has accepted it. With `||`, the offers would
                        // stop at the first match.
                        found = item.offerCandidate(product) or found
                    }
                    for (tracker in trackers) {
                        found = tracker.addRelease(product) or found
                    }
                    if (!found) {
                        // The new tracker can take later products in this same loop through
                        // addRelease.
                        trackers.add(UpdateTracker(product))
                    }
                }
            }
        }
        // Finish the trackers
        for (tracker in trackers) tracker.sortReleases()
        // Pairs each item with every tracker whose productCode equals the item's id. Virtual items
        // adopt the tracker's release matching their selected build number, if one exists. Every
        // matched item, virtual or not, adds its selected version to the tracker as a feature.
        for (item in items) for (tracker in trackers) if (tracker.productCode == item.id()) {
            if (item.isVirtual()) {
                val release = tracker.findReleaseFor(item.selectedRef.buildNumber)
                if (release != null) {
                    item.acceptRelease(release)
                }
            }
            tracker.addFeature(item.selectedRef.version)
        }
    }

    /**
     * Only non-virtual items collect handler output. Each handler's node is stored under the
     * handler's name, and a later handler with the same name replaces an earlier one.
     */
    private fun addHandlerData(handlers: List<Handler>, items: List<ItemEntry>) {
        items.forEach { item ->
            if (!item.isVirtual()) {
                val key = item.key()
                val data = newObject()
                handlers.forEach { handler ->
                    val result = try {
                        handler.buildResult(item.selectedRef)
                    } catch (ex: Throwable) {
                        // A throwing handler is logged and treated as returning null, so the
                        // remaining handlers still contribute.
                        Logger.warn(STRINGS[5] + handler.getName() + STRINGS[17] + key + STRINGS[1] + ex.message)
                        null
                    }
                    result?.let { node ->
                        data.replace(handler.getName(), node)
                    }
                }
                item.setExtraDataFrom(data)
            }
        }
    }

    /**
     * Stored state falls back to an empty object for virtual items, for a null read and for a
     * failed read. A broken store entry therefore never stops the build.
     */
    private fun initializeItems(items: List<ItemEntry>) {
        for (item in items) {
            val key = item.key()
            Logger.debug(STRINGS[11] + key + STRINGS[15] + item.candidates.size)
            val stored = if (!item.isVirtual()) {
                try {
                    valueStore.read(key) ?: newObject()
                } catch (ex: Throwable) {
                    Logger.warn(ex, STRINGS[8] + key + STRINGS[10] + ex.message + STRINGS[14])
                    newObject()
                }
            } else {
                newObject()
            }
            val cacheEntry = pluginContext.entryFor(item.id())
            // The check and the insert into initialized happen under one lock, so concurrent
            // builds cannot both record timestamps or run CleanupAction for the same key.
            lock.withLock {
                if (key !in initialized) {
                    item.recordTimestamps(stored, cacheEntry)
                    try {
                        valueStore.withEntry(key, CleanupAction)
                    } catch (ex: Throwable) {
                        // A cleanup failure is only logged, and the key is still marked
                        // initialized, so cleanup is not retried for it.
                        Logger.debug(ex, STRINGS[6]!!)
                    }
                    initialized += key
                }
            }
            // These three calls run on every build, whether or not the key was initialized before.
            item.selectCurrent(cacheEntry)
            item.initialize(stored)
            item.setAcceptedFor(cacheEntry)
        }
    }

    private fun sortItems(items: MutableList<ItemEntry>) {
        // Every item registers its current version before the list is reordered in place.
        items.forEach { item ->
            item.registerCurrentVersion()
        }
        items.sortWith(ItemEntry.comparator)
    }

    private fun sortTrackers(trackers: MutableList<UpdateTracker>) {
        // Each tracker's releases are sorted again before the trackers themselves are ordered by
        // UpdateTracker.comparator.
        trackers.forEach { tracker ->
            tracker.sortReleases()
        }
        trackers.sortWith(UpdateTracker.comparator)
    }

    private fun sortProjects(entries: MutableList<ProjectEntry>) {
        // Every entry is prepared before sorting, using a comparator obtained from
        // ProjectEntry.comparator().
        entries.forEach { entry ->
            entry.prepare()
        }
        entries.sortWith(ProjectEntry.comparator())
    }

    /**
     * Each context is offered to every existing item, and a new ItemEntry is created only if no
     * item absorbs it through addIfSameChannel. The new item is forced when a non-virtual item
     * with the same id already exists and the context is active. For example, an installed item X
     * on stable plus an active available context X on beta that is not absorbed gives a new,
     * forced item.
     */
    private fun addItems(contexts: List<Context>, items: MutableList<ItemEntry>, orders: OrderProvider) {
        contexts.forEach { context ->
            var found = false
            var installed = false
            items.forEach { item ->
                found = item.addIfSameChannel(context) or found
                installed = (item.id() == context.id && !item.isVirtual()) or installed
            }
            if (!found) {
                val order = orders.currentState().indexOf(context.id, context.channel)
                val item = ItemEntry(context).apply {
                    this.order = order
                    setForced(installed && context.isActive())
                }
                items.add(item)
            }
        }
    }

    companion object {
        // Log message fragments, kept encoded and decoded when the class loads.
        private val STRINGS: Array<String?> = arrayOfNulls<String>(20).also { table ->
            val next = decodeInto(table, 0, "", 8, 16)
            decodeInto(table, next, "", 10, 106)
        }

        /**
         * Fills table from index start with consecutive segments of data. The first segment has
         * length firstLength, and each later segment's length is the char code of the single char
         * just before it. Returns the next free index, so a second call can continue the table.
         */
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
            // Single-char segments get an extra XOR with a fixed constant before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each char is XORed with key combined with a salt that cycles through seven values by
            // position. The result is interned.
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
