/*
 * Keeps one merged, shared list of projects built from several item stores and republishes it
 * whenever stores, local context entries or settings change. Each refresh collects every store's
 * items and groups them by name into merged copies. It then records expiry through the settings
 * file and keeps only entries newer than their stored timestamps. Next it marks checked names,
 * attaches settings nodes, context entries and version tags. The result is swapped into an atomic
 * reference, and subscribers are signalled only when the list differs from the previous one. The
 * version-tag cache lives in the companion and is shared by every manager.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.kotlin.Logger

class ProjectManager(private val stores : List<ItemStore>,
                     private val environment: SettingsFile,
                     private val projectRef: AtomicReference<List<Project>> = AtomicReference(emptyList()),
                     private val contextRef: AtomicReference<List<Context>> = AtomicReference(emptyList())) {
    /**
     * Stateless pipeline steps; only pathCache holds state, and it outlives any single manager.
     */
    companion object ProjectMerger {
        /**
         * Each table is the concatenation of two unpacked chunk lists, and the code below reads it
         * by fixed index.
         */
        private val managerStrings = (unpackStrings("", 14, 126, 0x1e, intArrayOf(115, 100, 91, 70, 123, 37, 30)) +
                unpackStrings("", 4, 21, 0x1e, intArrayOf(115, 100, 91, 70, 123, 37, 30))).toTypedArray()
        private val mergerStrings = (unpackStrings("", 50, 73, 0x50, intArrayOf(84, 21, 47, 74, 114, 44, 80)) +
                unpackStrings("", 12, 98, 0x50, intArrayOf(84, 21, 47, 74, 114, 44, 80))).toTypedArray()
        /**
         * Keyed by the absolute config directory path, so each directory is loaded at most once;
         * nothing shown removes entries.
         */
        private val pathCache = mutableMapOf<String, BuildVersion>()

        fun refreshFrom(manager: ProjectManager, change : ChangeEvent) {
            manager.refreshProjects(change)
        }

        /**
         * On Windows names are lowercased before grouping, so "App" and "app" form one group. With
         * three same-named projects, the first in comparator order is copied, the other two donate
         * their children, and the first enabled child becomes the settings.
         */
        fun groupByName(data: List<Project>): List<Project> {
            return data
                    .groupBy { if (PlatformInfo2.isWindows) it.name.lowercase() else it.name }
                    .map {
                        it.value.sortedWith(ItemComparator2.instance)
                                .let { raw ->
                                    if (raw.size > 1) {
                                        val merged = raw.first().copy()
                                        (1 until raw.size).forEach { slot -> merged.addChildrenFrom(raw.toTypedArray()[slot])}
                                        merged.children.firstOrNull { i -> i.isEnabled }?.let { i -> merged.settings = createObject(mergerStrings[9] to i.name, mergerStrings[8] to i.description) }
                                        return@let merged
                                    }

                                    return@let raw.first().copy()
                                }
                    }
        }

        /**
         * Mutates the items in place and returns the very same list.
         */
        fun markChecked(data: List<Project>, checked: Set<String>): List<Project> {
            data.forEach { item -> item.enabled = checked.contains(item.name) }
            return data
        }

        /**
         * A name with no stored timestamp compares against Instant.MIN, so it passes unless
         * lastModified is also MIN. A stored time of 10:00 with lastModified 10:05 is kept, while
         * equal times are dropped.
         */
        fun filterUpdatedSince(data: List<Project>, timestamps: Map<String, Instant>): List<Project> {
            return arrayListOf<Project>().apply {
                data.forEach { item ->
                    if (timestamps.getOrDefault(item.name, Instant.MIN) < item.lastModified) {
                        add(item)
                    }
                }
            }
        }

        /**
         * Only the first child's name selects contexts, and the cache spares a rescan when several
         * projects share that name. Childless projects are returned unchanged.
         */
        fun attachEntries(contexts: List<Context>, projects: List<Project>): List<Project> {
            val data = projects.toMutableList()
            val cache = mutableMapOf<String, List<Context>>()

            return data.onEach { item ->
                if (!item.children.isEmpty()) {
                    val id = item.children[0].name
                    if (!cache.containsKey(id)) {
                        cache[id] = contexts.filter { it.name == id }
                    }

                    cache[id]?.forEach { e : Context ->
                        item.addChild(ProductEntry(e.app()))
                    }
                }
            }
        }

        fun registerAll(data: List<Project>) {
            data.forEach { item -> assignDescriptor(item) }
        }

        /**
         * FileConfigLoader is the mapping function, so it runs only the first time a path is seen.
         * A result equal to BuildVersion.default adds no tag.
         */
        private fun assignDescriptor(project: Project) {
            val configDir = File(project.name).resolveChild(mergerStrings[3]).resolveChild(mergerStrings[10])
            pathCache.computeIfAbsent(configDir.absolutePath, FileConfigLoader<Any?, Any?>(configDir))
                    .apply {
                        if (this != BuildVersion.default) {
                            project.addTag(this)
                        }
                    }
        }
    }

    init {
        // Every store's change stream feeds back into this manager through ItemConsumer.
        stores.forEach { store -> store.getChanges().subscribe(ItemConsumer(this)) }
    }

    private val stateHolder = StateHolder<Unit>()

    /**
     * An empty node leaves any settings set during merging in place.
     */
    private fun attachDescriptors(list: List<Project>): List<Project> {
        for (p in list) {
            val n = environment.currentState().getItemNode(p.name)
            if (!n.isEmpty()) {
                p.settings = n
            }
        }
        return list
    }

    private fun postUpdate(list : List<Project>, timestamps : Map<String, Instant>) {
        // Receives the merged list before timestamp filtering, so the checker sees every project.
        environment.mutate(ExpiredItemChecker(list, timestamps))
    }

    private fun mergeProjects(projects : List<Project>, checkedNames: Set<String>, timestamps: Map<String, Instant>) : List<Project> {
        val merged = groupByName(projects)
        postUpdate(merged, timestamps)

        val updated = filterUpdatedSince(merged, timestamps)
        val marked = markChecked(updated, checkedNames)
        val data = attachDescriptors(marked)
        val withEntries = attachEntries(contextRef.get(), data)

        // When the current channel name differs from the fixed entry, every project title is
        // overwritten.
        if (environment.currentState().getChannelName() != managerStrings[14]) {
            withEntries.forEach { item -> item.title = managerStrings[13] }
        }

        registerAll(withEntries)

        return withEntries
    }

    private fun refreshProjects(change: ChangeEvent) {
        val start = Instant.now()

        val projects = stores.flatMap { store -> store.getItems() }
        val checkedNames = environment.currentState().listKeys(managerStrings[3])
        val data = mergeProjects(projects, checkedNames, environment.currentState().getTimestamps())

        // Equality, not identity, decides whether a new list is published and a signal emitted.
        if (projectRef.get() != data) {
            projectRef.set(data)
            Signals.emit(stateHolder)
        }

        val elapsed = ChronoUnit.MILLIS.between(start, Instant.now())
        // Logs elapsed milliseconds, result size and the triggering event.
        Logger.debug("${managerStrings[12]}$elapsed${managerStrings[6]}${data.size}${managerStrings[10]}$change")
    }

    fun startProviders() {
        // A failure in one store is logged and the loop moves on to the rest.
        stores.forEach {
            try {
                it.clear()
            } catch (t: Throwable) {
                Logger.warn(t, "$it${managerStrings[8]}")
            }
        }
    }

    val projects: List<Project>
        get() = projectRef.get()!!

    /**
     * Returns the first project in list order that has any compatible tag, or null.
     */
    fun findProject(version: BuildVersion) : Project? {
        projects.forEach { p ->
            p.tags.forEach { t ->
                if (t.isCompatibleWith(version)) {
                    return p
                }
            }
        }
        return null
    }

    fun updateLocalEntries(data: List<Context>) {
        // Contexts with empty metadata are dropped before comparison.
        val filtered = arrayListOf<Context>().apply {
            data.forEach { item ->
                if (!item.metadata().isEmpty()) {
                    add(item)
                }
            }
        }

        // A refresh happens only when the filtered list actually changed.
        if (contextRef.get() != filtered) {
            contextRef.set(filtered)
            refreshProjects(ChangeEvent.LOCAL_ENTRIES_CHANGED)
        }
    }

    fun getUpdates(): StateFlow<Unit> {
        return stateHolder.subscribable
    }

    fun onSettingsChanged(oldStore: SettingsStore2, newStore: SettingsStore2) {
        // A section change takes priority; the channel is compared only when sections match, and
        // if neither changed nothing refreshes.
        if (oldStore.getSectionNode() != newStore.getSectionNode()) {
            refreshProjects(ChangeEvent.PROJECTS_SETTINGS_CHANGED)
        } else if (oldStore.getChannelName() != newStore.getChannelName()) {
            refreshProjects(ChangeEvent.THEME_CHANGED)
        }
    }
}

// A blob is a run of chunks, each led by its length char (the first chunk's length is passed in).
private fun unpackStrings(blob: String, firstLength: Int, seed: Int, shortMask: Int, positionKeys: IntArray): List<String> {
    // Each chunk after the first is led by one char whose code is its length. For a nine-char blob
    // with firstLength 3, chars 0–2 form one chunk and char 3's code, say 5, covers chars 4–8; the
    // start index then reaches nine and two strings are returned.
    val result = arrayListOf<String>()
    var length = firstLength
    var start = 0
    while (true) {
        result.add(unmask(blob.substring(start, start + length), seed, shortMask, positionKeys))
        start += length
        if (start >= blob.length) {
            return result
        }
        length = blob[start].toInt()
        start++
    }
}

// Every char is XOR-ed with the seed and a key picked by its position.
private fun unmask(chunk: String, seed: Int, shortMask: Int, positionKeys: IntArray): String {
    val chars = chunk.toCharArray()
    // Single-char chunks get an extra XOR with shortMask before the positional pass.
    if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor shortMask).toChar()
    }
    for (i in chars.indices) {
        // Position keys repeat every seven chars, so index 9 uses positionKeys[2].
        chars[i] = (chars[i].toInt() xor (seed xor positionKeys[i % 7])).toChar()
    }
    // Interning makes equal results share one String instance.
    return String(chars).intern()
}
