package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * One product of the feed, with its releases: the one it was made from and those [process] takes. Once [complete],
 * they are ordered newest first and [selected] is the newest. [markKnown] records the versions of it found installed.
 */
class UpdateTracker(product: ProductInfo) {
    private val releases = mutableListOf(product)
    private val knownVersions = LinkedHashSet<String>()

    private val product: ProductInfo
        get() = releases.first()

    /** The releases, newest first once [complete]. */
    val candidates: List<Context>
        get() = releases.map { Context(it) }

    val selected: Context
        get() = Context(product)

    val descriptor: Context
        get() = selected

    val location: CacheRequest
        get() = selected.provider()

    /** The newest release's descriptor as the feed gives it. */
    val manifest: fR
        get() = product.withSignature()

    val productInfo: fR
        get() = product.toJson()

    val isLocked: Boolean
        get() = location.isLocked()

    /** The feed turned the product off. */
    val isBlocked: Boolean
        get() = !product.enabledFlag

    /** Some version of the product is installed. */
    val isInstalled: Boolean
        get() = knownVersions.isNotEmpty()

    fun id(): String = product.name

    /** Takes [release] when it is of the same product and channel. */
    fun process(release: ProductInfo): Boolean {
        if (!release.isSameProduct(product)) {
            return false
        }
        releases.add(release)
        return true
    }

    fun complete() {
        releases.sortWith(App.VersionComparator)
    }

    fun findProduct(buildNumber: String): ProductInfo? = releases.firstOrNull { it.build.toString() == buildNumber }

    fun markKnown(version: String) {
        knownVersions.add(version)
    }

    companion object {
        /** By the product's name. */
        fun comparator(): Comparator<UpdateTracker> = Comparator { a, b -> App.NameComparator.compare(a.product, b.product) }
    }
}
