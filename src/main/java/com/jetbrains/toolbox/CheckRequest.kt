package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * One snapshot of the model, as [SnapshotBuilder] builds it: the tools, the products known from the feed and the
 * projects.
 */
class CheckRequest(
    val entries: List<ItemEntry>,
    val trackers: List<UpdateTracker>,
    val projects: List<ProjectEntry>
) {
    /**
     * The tool whose selected build matches the given selector, or null.
     */
    fun findTool(selector: fR): ItemEntry? = entries.firstOrNull { it.matchesSelected(selector) }

    /** The tool whose selected build has the given id and channel, or null. */
    fun findToolByIds(id: String, channel: String): ItemEntry? =
        entries.firstOrNull { it.selectedRef.id == id && it.selectedRef.channel == channel }

    /** The release of the tool's product that matches [target], to be installed into [directory], or null. */
    internal fun findUpdate(tool: ItemEntry, directory: CacheRequest, target: fR): ResourceRef? =
        trackers.firstOrNull { it.id() == tool.selectedRef.id }?.candidates
            ?.firstOrNull { it.matches(target) }?.let { ResourceRef(directory, it.app(), null) }

    /** The selected build of each tool. */
    fun installations(): List<Context> = entries.map { it.selectedRef }
}
