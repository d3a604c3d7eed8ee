/*
 * Tracks one tool's installations that share a directory record. It collects candidate contexts
 * with the same provider, picks one as selected, and builds a filter strategy from settings. That
 * strategy decides whether each offered release is accepted or skipped, and the whole state is
 * rendered to JSON. The expected order is construction and addIfSameChannel, then selectCurrent to
 * set selected, then initialize to set the lateinit strategy and possibly mark failure; the
 * remaining methods read that state. Locked entries, and failed ones reported as blocked, skip
 * cache-driven sorting, selection and candidate offers.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class ItemEntry(private val source: Context) : BaseModel() {
    /**
     * Every context later passed to addIfSameChannel is compared against this provider.
     */
    val provider: CacheRequest = source.provider()

    private var failed = false

    private var state = LicenseStatus.UNKNOWN
    /**
     * Known versions keyed by version code or build number, filled from candidates, offered apps
     * and the strategy's current version; toJson emits them sorted by key.
     */
    private val buildsByNumber = mutableMapOf<Int, VersionInfo>()
    val candidates = mutableListOf<Context>()

    private var startTime: Instant = Instant.EPOCH
    private var endTime: Instant = Instant.EPOCH

    private var silent = false

    private var selected: Context? = null
    private var accepted: App? = null

    private lateinit var strategy: PluginFilter
    /**
     * Apps the strategy marked SKIPPED, in offer order; createDescriptor(true) falls back to the
     * first one.
     */
    private var skipped = mutableListOf<App>()

    var order: Int = 0
    private var forced = false
    /**
     * Cleared when a context from another provider carries this entry's label, which lets toJson
     * flag a version mismatch.
     */
    private var upToDate = true
    var config: ObjectNode = buildObject()
        private set
    var extraData: ObjectNode = buildObject()
        private set
    var previous: Context? = null
        private set

    /**
     * Set only when the cache has no preferred candidate; toJson prefers previous over it.
     */
    private var fallback: App? = null

    private var diff: ItemBundle? = null
    /**
     * Filled only by orderCandidates, so findCandidate and the JSON candidate list are empty until
     * it runs.
     */
    private val ordered = mutableListOf<Context>()

    init {
        addIfSameChannel(source)
    }

    /**
     * Only the first accepted app is kept; later offers return at once.
     */
    private fun acceptCandidate(app: App) {
        if (accepted != null) return
        val currentSelection = selected!!
        // An offer is ignored when the selection is not declined, the offer is another product or
        // an older version, and the offer's date is not earlier than the selection's.
        if (strategy.evaluate(currentSelection.app()) != Decision.DECLINED &&
            (selected?.app()?.name != app.name || app.versionInfo
                .isOlderThan(selected!!.app().versionInfo)) &&
            App.DateComparator.compare(app, currentSelection.app()) >= 0
        ) {
            return
        }
        // Only ACCEPTED and SKIPPED have an effect; any other decision drops the offer.
        when (strategy.evaluate(app)) {
            Decision.ACCEPTED -> {
                accepted = app
                return
            }
            Decision.SKIPPED -> {}
            else -> return
        }
        skipped.add(app)
    }

    fun setForced(state: Boolean) {
        forced = state
    }

    /**
     * A context from another provider is never stored; it only marks the entry out of date if it
     * shares the label.
     */
    fun addIfSameChannel(context: Context): Boolean = if (context.provider() != provider) {
        if (context.app().label() == labelName) {
            upToDate = false
        }
        false
    } else {
        candidates.add(context)
        buildsByNumber[context.app().versionCode] = context.app().versionInfo
        true
    }

    /**
     * Acceptance here works only for locked, unforced entries, and only for an app with the same
     * label.
     */
    fun acceptRelease(app: App) {
        if (isLocked && !forced) {
            if (labelName != app.label()) return
            accepted = app
        }
    }

    /**
     * The sorter's comparator reorders candidates in place, so the candidate that ends up first
     * gets one marker and every other candidate gets the second; both are recorded with the epoch
     * instant.
     */
    fun recordTimestamps(settings: ObjectNode, cache: CacheEntry) {
        if (isLocked || isBlocked) return
        val sorter = ItemSorter.factory.createFor(settings)
        if (sorter.getSource().isEmpty()) return
        candidates.sortWith(sorter.comparator())
        for (candidate in candidates) {
            if (candidate == candidates.first()) {
                cache.record(candidate, strings[22], Instant.EPOCH)
            } else {
                cache.record(candidate, strings[46], Instant.EPOCH)
            }
        }
        Logger.debug(strings[56])
    }

    /**
     * Locked or blocked entries take the first candidate, so candidates must not be empty.
     */
    fun selectCurrent(cache: CacheEntry) {
        if (isLocked || isBlocked) {
            selected = candidates.first()
        } else {
            selected = cache.select(candidates)
        }
    }

    /**
     * Must run after selectCurrent, because both the failure path and the size check read the
     * selection.
     */
    fun initialize(settings: ObjectNode) {
        config = settings
        try {
            strategy = FilterCompanion.fromConfig(config)
            val current = strategy.currentVersion()
            if (current != null) {
                val isKnown = buildsByNumber.containsKey(current.number())
                if (!isKnown) {
                    buildsByNumber[current.number()] = current
                }
            }
        } catch (e: Throwable) {
            // Any failure building the strategy marks the entry failed, which makes it blocked
            // unless locked, and a strategy derived from the selected context is used instead.
            failed = true
            strategy = FilterCompanion.fromContext(selectedRef)
            Logger.trace(e, strings[34] + provider)
        }
        // A selected app without a positive size or a build number also marks the entry failed.
        if (!selectedItem.sizeInfo.positive || !selectedItem.versionInfo.hasBuildNumber()) {
            Logger.trace(strings[37] + provider)
            failed = true
        }
    }

    /**
     * A preferred selection that is not among the candidates is ignored, leaving previous and
     * fallback unchanged.
     */
    fun setAcceptedFor(cache: CacheEntry) {
        if (isLocked || isBlocked) return
        val currentSelection = cache.selectPreferred(candidates)
        if (currentSelection != null) {
            if (!candidates.contains(currentSelection)) return
            previous = currentSelection
        } else {
            fallback = cache.findProduct(candidates.get(0).channel)
        }
    }

    fun setExtraDataFrom(data: ObjectNode) {
        extraData = data
    }

    /**
     * Returns false on every path; the app's version is recorded only when the entry is neither
     * blocked nor locked and the app's name or tags match the label.
     */
    fun offerCandidate(app: App): Boolean {
        if (isBlocked) return false
        if (isLocked) return false
        if (labelName != app.name && !app.tags.contains(labelName)) return false
        buildsByNumber[app.versionCode] = app.versionInfo
        acceptCandidate(app)
        return false
    }

    /**
     * A patch bundle is resolved only once an app has been accepted.
     */
    fun resolveBundle(resolver: PatchResolver) {
        val current = accepted
        if (current != null) {
            diff = resolver.resolve(current)
        }
    }

    // Candidates whose install directory is listed in the config come first, in config order
    fun orderCandidates(list: List<Context>) {
        ordered.clear()
        // With one or no candidate, there is nothing to reorder.
        if (list.size <= 1) {
            ordered.addAll(list)
            return
        }
        val remaining = list.toMutableList()
        for (node in config.get(strings[38]).asArray()) {
            val entry = node.asObject()
            if (!entry.isEmpty()) {
                val canonicalPath = File(entry.get(strings[26]).optString()).canonicalPath
                if (canonicalPath.isNotEmpty()) {
                    // Matches are taken from the full list in its own order; for example, with A
                    // at /x, B at /y, C at /z and config entries /z then /x, ordered becomes C, A,
                    // B.
                    val (matching, _) = list.partition { it.installDir.canonicalPath == canonicalPath }
                    ordered.addAll(matching)
                    remaining.removeAll(matching)
                }
            }
        }
        ordered.addAll(remaining)
    }

    /**
     * Like the registration in initialize, but it also requires the current version to have a
     * build number.
     */
    fun registerCurrentVersion() {
        val current = strategy.currentVersion()
        if (current != null) {
            val number = current.number()
            if (current.hasBuildNumber()) {
                if (!buildsByNumber.containsKey(number)) {
                    buildsByNumber[number] = current
                }
            }
        }
    }

    /**
     * Requires selectCurrent and initialize first, since it dereferences selected and reads
     * strategy.
     */
    fun toJson(decorator: ContextDecorator? = null): ObjectNode {
        val result = BaseModel.toJson(selected!!)
        result.put(strings[61], strings[6] + selected!!.app().label() + "" + selected!!.tag)
        result.put(strings[4], true)
        if (decorator != null) {
            BaseModel.copyInto(decorator.decorate(selected!!), result)
        }
        result.put(strings[10], selected!!.name.abbreviate())
        result.put(strings[52], selected!!.name)

        val entries = toJsonArray()
        var primary: ObjectNode? = null
        val byId = buildObject()
        // Each candidate gets a key built from its position in the ordered list; entries with a
        // non-empty id are also indexed by that id.
        orderedCandidates.forEachIndexed { index, context ->
            val entry = BaseModel.toJson(context)
            val hidden = context.app().toJson().get(strings[25]).optBoolean()
            val id = context.app().toJson().get(strings[13]).optString()
            if (hidden) {
                entry.put(strings[60], true)
            }
            entry.put(strings[5], strings[33] + index)
            entries.add(entry)
            // The first visible candidate becomes the primary entry, but it is written only when
            // at most one entry exists; otherwise the full array is written.
            if (!hidden && primary == null) {
                primary = entry
            }
            if (id != "") {
                byId.set<JsonNode>(id, entry)
            }
        }
        result.set<JsonNode>(strings[54], byId)
        val primaryEntry = primary
        if (primaryEntry != null && entries.size() <= 1) {
            result.set<JsonNode>(strings[15], primaryEntry)
        }
        if (entries.size() > 1) {
            result.set<JsonNode>(strings[57], entries)
        }
        if (!config.isEmpty()) {
            result.set<JsonNode>(strings[36], config)
        }
        result.set<JsonNode>(strings[64], extraData)

        // No resolver is passed, so an accepted app always yields an InstallTarget here; only
        // without one is the first skipped app reported under its own key.
        val target = createDescriptor()
        if (target != null) {
            result.set<JsonNode>(strings[24], BaseModel.toJson(target))
        } else {
            val skippedTarget = createDescriptor(true)
            if (skippedTarget != null) {
                result.set<JsonNode>(strings[47], BaseModel.toJson(skippedTarget))
            }
        }

        val skippedJson = toJsonArray(skipped.map {
            createObject(
                strings[1] to it.version,
                strings[23] to it.path
            )
        })
        result.set<JsonNode>(strings[35], skippedJson)

        // previous takes precedence; fallback appears only when previous is null.
        if (previous != null) {
            result.set<JsonNode>(strings[14], BaseModel.toJson(previous!!))
        } else if (fallback != null) {
            result.set<JsonNode>(strings[48], BaseModel.toJson(fallback!!))
        }
        if (isLocked) {
            result.put(strings[43], true)
        }
        if (isBlocked) {
            result.put(strings[44], true)
        }
        result.put(strings[12], selected!!.app().channel)

        val timing = buildObject()
        if (startTime.isAfterEpoch()) {
            timing.put(strings[41], startTime.toEpochMilli())
        }
        timing.put(strings[65], LicenseXmlParser().statusMessage(state))
        timing.put(strings[11], silent)
        result.set<JsonNode>(strings[49], timing)
        result.put(strings[2], selected!!.isActive())
        result.put(strings[17], forced && selected!!.isActive())

        val versions = buildObject()
        val history = buildObject()
        val current = strategy.currentVersion()
        // Zero stands in when there is no current version, so no build is marked current.
        val currentNumber = current?.number() ?: 0
        if (current != null) {
            history.set<JsonNode>(strings[3], createObject())
        }
        // Flagged only when another provider shares the label and the current build differs from
        // the selected app's version code.
        if (!upToDate && currentNumber != selected!!.app().versionCode) {
            result.put(strings[58], true)
        }

        val builds = toJsonArray()
        // Each known build is described by a copy of the strategy with that version as its
        // minimum.
        for (number in buildsByNumber.keys.sorted()) {
            val version = buildsByNumber[number]!!
            val entry = createObject(
                strings[19] to version.getVersionName(),
                strings[59] to PluginFilter(strategy).run {
                    setMinVersion(version)
                    describe(config)
                }
            )
            if (currentNumber == number) {
                entry.put(strings[7], true)
            }
            builds.add(entry)
        }
        history.set<JsonNode>(strings[42], builds)
        versions.set<JsonNode>(strings[55], history)

        // The selected-platform entry records whether the strategy has a platform filter, and
        // describes a copy limited to the selected app's size info.
        val selectedEntry = createObject(
            strings[7] to (strategy.getPlatformFilter() != null),
            strings[59] to PluginFilter(strategy).run {
                setPlatformFilter(selected!!.app().sizeInfo)
                describe(config)
            }
        )
        versions.set<JsonNode>(strings[21], selectedEntry)
        result.set<JsonNode>(strings[62], versions)
        return result
    }

    /**
     * A selector whose field is not an object never matches.
     */
    fun matchesSelected(selector: ObjectNode): Boolean {
        val node = selector.get(strings[20])
        if (!node.isObject) return false
        val currentSelection = selected!!
        return (currentSelection.matches(node.asObject()))
    }

    /**
     * Searches in ordered order and returns the first candidate whose signed app descriptor equals
     * the selector's.
     */
    fun findCandidate(selector: ObjectNode): Context? {
        val items = orderedCandidates
        val descriptor = selector.get(strings[0]).asObject()
        return items.firstOrNull { it.app().withSignature(true) == descriptor }
    }

    val selectedRef: Context
        get() = selected!!

    val label: String
        get() = config.get(strings[45]).optString("")

    val selectedItem: App
        get() = selected!!.app()

    val orderedCandidates: List<Context>
        get() = ordered

    fun createDescriptor(includeSkipped: Boolean = false, resolver: AppInstallManager? = null): ResourceRef? {
        val current = accepted
        if (current != null) {
            // With no resolver, or a portable selection whose label equals the accepted app's, the
            // target stays with the selected provider; otherwise a new directory is allocated.
            if (selectedRef.isPortable() && selectedRef.app().label() == current.label() || resolver == null) {
                return InstallTarget(selectedRef.provider(), current, diff)
            }
            return try {
                ResourceRef(resolver.allocateDirectory(current), current, diff)
            } catch (e: Throwable) {
                null
            }
        }
        // Without an accepted app, a skipped app is offered only when includeSkipped is set.
        return if (skipped.isNotEmpty() && includeSkipped) {
            InstallTarget(selectedRef.provider(), skipped.first(), diff)
        } else {
            null
        }
    }

    fun createFallbackDescriptor(): InstallTarget? {
        val currentFallback = fallback
        return if (currentFallback != null) {
            InstallTarget(selectedRef.provider(), currentFallback, null)
        } else {
            null
        }
    }

    /**
     * True only when the config flag is set and an accepted app exists.
     */
    fun hasUpdate(): Boolean =
        config.get(strings[66]).optBoolean(false) && createDescriptor() != null

    /**
     * Equality and hashing both go through the full JSON rendering, so they need a selection and a
     * strategy and cost as much as toJson.
     */
    override fun equals(other: Any?): Boolean = other is ItemEntry &&
            toJson() == other.toJson()

    override fun hashCode(): Int {
        return toJson().hashCode()
    }

    /**
     * Locking overrides failure, so a locked entry is never blocked.
     */
    val isBlocked: Boolean
        get() = failed && !isLocked

    val isLocked: Boolean
        get() = provider.isLocked()

    val labelName: String
        get() = provider.label()

    val path: String
        get() = provider.path

    /** The tool's id. */
    fun id(): String = labelName

    /** The directory record the entry's installations share; their settings are kept under it. */
    fun key(): CacheRequest = provider

    /** The installation is not this program's to change. */
    fun isVirtual(): Boolean = isLocked

    /** The selected installation. */
    fun environment(): Context = selectedRef

    /** The tool, as the settings list its entries. */
    val channelId: String
        get() = labelName

    /** The selected installation's channel, as the settings list its entries. */
    val channelName: String
        get() = selectedRef.channel

    companion object {
        private val strings: Array<String>

        // The string table is stored as length-prefixed blocks, each decoded with its own key
        init {
            // Sized for every index the class reads, from 0 to 66.
            val decoded = arrayOfNulls<String>(67)
            var count = 0
            // Each triple holds an encoded block, its key and the length of its first segment.
            for ((block, key, firstLength) in listOf(Triple("", 47, 9), Triple("", 25, 6))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    decoded[count++] = decode(key, toKeyChars(block.substring(offset, offset + length)))
                    offset += length
                    if (offset >= block.length) break
                    // Each later segment's length is stored as the character just before it.
                    length = block[offset].code
                    offset++
                }
            }
            strings = decoded as Array<String>
        }

        val comparator: Comparator<ItemEntry> = SortOrderComparator

        private fun toKeyChars(string: String): CharArray {
            val keyChars = string.toCharArray()
            if (keyChars.size < 2) {
                // A single-character segment is pre-masked with 0xF before the shared decoding.
                keyChars[0] = (keyChars[0].code xor 0xF).toChar()
            }
            return keyChars
        }

        private fun decode(key: Int, keyChars: CharArray): String {
            var i = 0
            while (i < keyChars.size) {
                val c = keyChars.get(i)
                // The mask combines the block key with a constant chosen by position modulo 7, so
                // the pattern repeats every seven characters.
                val mask = key xor when (i % 7) {
                    0 -> 34
                    1 -> 53
                    2 -> 121
                    3 -> 32
                    4 -> 73
                    5 -> 52
                    else -> 15
                }
                keyChars[i] = (c.code xor mask).toChar()
                i++
            }
            // Interning makes every copy of a decoded key share one instance.
            return String(keyChars).intern()
        }
    }
}
