/*
 * Collects the releases of one product, identified by the name of the initial release, and answers
 * queries over them. It can find the release that matches a JSON product node, choose an upgrade
 * target for a version, and render the whole set as one JSON response. Releases arrive through
 * addRelease, and sortReleases then picks current and orders the list. toResponse, equals and
 * hashCode all read that list together with current, the license state and the recorded features.
 * A string table decoded at class load supplies every JSON field name.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class UpdateCatalog(initial: ProductInfo) : BaseModel() {
    /**
     * Fixed from the initial release's name; addRelease rejects releases with any other name.
     */
    val productCode: String
    var current: ProductInfo
        private set
    /**
     * Public and mutable; init puts the initial release in it, so it starts with one element.
     */
    val releases: MutableList<ProductInfo> = ArrayList()
    private val offers: MutableMap<String, ItemBundle> = LinkedHashMap()
    private var state = LicenseStatus.UNKNOWN
    private var timestamp: Instant = Instant.EPOCH
    private val features: MutableSet<String> = LinkedHashSet()

    init {
        productCode = initial.name
        current = initial

        addRelease(initial)
    }

    /**
     * Returns false without adding when the name differs; a release with the same name is appended
     * even if already present, since a list is used.
     */
    fun addRelease(release: ProductInfo): Boolean {
        if (productCode != release.name) {
            return false
        }

        releases.add(release)

        return true
    }

    fun addFeature(feature: String) {
        features.add(feature)
    }

    /**
     * Current becomes the smallest release by NameComparator, chosen before the list is sorted by
     * DateComparator; the non-null assertion relies on the list holding at least the initial
     * release.
     */
    fun sortReleases() {
        current = releases.minWithOrNull(ProductInfo.NameComparator)!!
        releases.sortWith(ProductInfo.DateComparator)
    }

    /**
     * Returns null when the node yields no product or no release matches; otherwise the first
     * match in list order wins, so the order left by sortReleases decides ties.
     */
    fun findUpdate(request: CacheRequest, node: ObjectNode): ResourceRef? {
        val product: ProductInfo = BaseModel.readProduct(node) ?: return null
        for (release in releases) {
            if (release.isSameProduct(product)) {
                return createUpdate(request, release)
            }
        }

        return null
    }

    /**
     * The bundle is looked up by the release's channel and is null when nothing is stored under
     * it.
     */
    fun createUpdate(request: CacheRequest, release: ProductInfo): ResourceRef {
        return ResourceRef(request, release, offers[release.channel])
    }

    /**
     * Picks the release with the lowest versionCode whose channel is at or above the requested
     * version, but only if that code does not exceed the limit set by the leading run. Take
     * channels 3.0, 2.5 and 2.0 with codes 30, 25 and 20, a request of 2.2, and VersionPath
     * ordering 2.0 < 2.2 < 2.5 < 3.0. The limit becomes 25, 2.5 replaces 3.0 as best, 2.0 falls
     * below the request, and 2.5 is returned.
     */
    fun findReleaseFor(version: String): ProductInfo? {
        val requested = VersionPath(version)
        var best: ProductInfo? = null
        // Int.MAX_VALUE stays the limit when the first release is already below the request, so no
        // candidate is excluded by its code.
        var limit = 0x7FFFFFFF
        val iterator: Iterator<ProductInfo> = releases.iterator()

        var release: ProductInfo
        // Leading releases at or above the requested version bound the version code
        while (iterator.hasNext()) {
            release = iterator.next()
            if (VersionPath(release.channel).compareTo(requested) >= 0) {
                limit = release.versionCode
                continue
            }
            break
        }

        for (candidate in releases) {
            // An invalid best is replaced by the next qualifying candidate even when that
            // candidate has a higher versionCode.
            if (best == null || !best.isValid || best.versionCode > candidate.versionCode) {
                if (VersionPath(version).compareTo(VersionPath(candidate.channel)) <= 0) {
                    best = candidate
                }
            }
        }

        // A release whose channel equals the requested string exactly is never returned.
        return if (best != null && best.channel != version && best.versionCode <= limit) best else null
    }

    /**
     * Returns false when the flag field is true or, given the true fallback passed to
     * optBooleanValue, absent; otherwise the code field must equal productCode.
     */
    fun matches(node: ObjectNode): Boolean {
        if (optBooleanValue(
                node.get(k[18]),
                true
            )
        ) {
            return false
        }

        val code = node.get(k[2]).optString()
        return code == productCode
    }

    /**
     * Builds the response from current's product JSON, then adds status details, one entry per
     * release, the sorted features and the release with the lowest versionCode; the registry entry
     * is written only when a registry is passed.
     */
    fun toResponse(registry: TaskRegistry? = null): ObjectNode {
        var oldest: ProductInfo? = null
        val entries: MutableList<Any> = ArrayList()
        val iterator: Iterator<ProductInfo> = releases.iterator()

        while (iterator.hasNext()) {
            val release = iterator.next()
            val entry = createObject(
                k[14] to
                    createObject(
                        k[10] to release.name,
                        k[24] to release.displayName,
                        k[12] to
                            release.version,
                        k[4] to release.channel,
                        k[25] to createObject()
                    ))
            entries.add(entry)
            // The strict comparison keeps the first of several releases that share the lowest
            // versionCode.
            if ((oldest == null || oldest.versionCode > release.versionCode)) {
                oldest = release
            }

        }

        val product = current
        val result = BaseModel.writeProduct(product)
        result.put(k[20], "${k[0]}${product.name}")
        result.put(k[17], false)
        val details = buildObject()
        details.put(k[15], LicenseXmlParser().statusMessage(state))
        val outdated: ArrayNode = toJsonArray()

        for (release in releases) {
            // Only enabled releases that have a release date count; a date before the day of
            // timestamp in SystemZone puts the release's channel into the outdated list.
            val date: LocalDate? = if (release.enabledFlag) release.releaseDate else null
            if (date != null) {
                if (date.compareTo(LocalDate.from(timestamp.atZone(SystemZone.zone))) < 0) {
                    outdated.add(release.channel)
                }
            }
        }

        // The outdated list goes into the details only when it has entries.
        if (!outdated.isEmpty()) {
            details.set<JsonNode>(k[22], outdated)
        }

        result.set<JsonNode>(k[19], details)
        result.put(k[8], product.displayName)
        if (registry != null) {
            BaseModel.writeEntry(registry.findForApp(product), result)
        }

        result.put(k[5], product.name)
        result.set<JsonNode>(k[23], toJsonArray(entries.map { toJsonElement(it) }))
        if (features.isNotEmpty()) {
            // Sorting makes the output independent of the order in which features were added.
            val items = features.sorted().map { toJsonElement(it) }

            result.set<JsonNode>(k[26], toJsonArray(items))
        }

        if (oldest != null) {
            result.set<JsonNode>(k[21], BaseModel.writeProduct(oldest))
        }

        return result
    }

    /** The releases, as installations to be. */
    val candidates: List<Context>
        get() = releases.map { Context(it) }

    /**
     * Each access wraps current in a new Context, so descriptor and location also build fresh
     * ones.
     */
    val selected: Context
        get() = Context(current)

    val descriptor: Context
        get() = selected

    val location: CacheRequest
        get() = selected.provider()

    /** The current release's descriptor as the feed gives it. */
    val manifest: ObjectNode
        get() = current.withSignature()

    val productInfo: ObjectNode
        get() = current.toJson()

    val isLocked: Boolean
        get() = location.isLocked()

    /** The feed turned the product off. */
    val isBlocked: Boolean
        get() = !current.enabledFlag

    /** Some version of the product is installed ([addFeature] records them). */
    val isInstalled: Boolean
        get() = features.isNotEmpty()

    /**
     * Equality and the hash both use the full toResponse output without a registry, so they agree
     * with each other and rebuild the JSON on every call.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is UpdateCatalog) {
            return false
        }
        return toResponse() == other.toResponse()
    }

    override fun hashCode(): Int {
        return toResponse().hashCode()
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * Field names used by toResponse and matches, filled once by the init block.
         */
        private val k: Array<String>

        // Decodes the string table when the class is loaded
        init {
            // Fills 27 slots the same way as the table in ProgressController: a fixed first chunk
            // length, each next length taken from the preceding character, and one switch to a
            // second blob and key.
            val table = arrayOfNulls<String>(27)
            var count = 0
            var blob = ""
            var key = 7
            var chunk = 4
            var pos = 0
            var lastBlob = false
            while (true) {
                table[count++] = decode(key, unmask(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < blob.length) {
                    chunk = blob[pos].code
                    pos++
                    continue
                }
                if (lastBlob) {
                    break
                }
                lastBlob = true
                blob = ""
                key = 115
                chunk = 7
                pos = 0
            }
            k = table as Array<String>
        }

        /**
         * Orders catalogs by productCode alone.
         */
        val comparator: Comparator<UpdateCatalog> =
            Comparator { first, second -> first.productCode.compareTo(second.productCode) }

        /**
         * Only a one-character chunk gets the extra XOR.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by position modulo 7,
         * and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 86
                    1 -> 56
                    2 -> 71
                    3 -> 50
                    4 -> 81
                    5 -> 83
                    else -> 10
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
