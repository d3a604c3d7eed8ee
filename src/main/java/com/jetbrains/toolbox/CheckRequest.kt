package com.jetbrains.toolbox

import com.a.a.c.j.fQ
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

    /** The product of the feed, not installed, that the given selector names, or null. */
    fun find(selector: fR): UpdateTracker? = trackers.firstOrNull { it.matches(selector) }

    /** The snapshot for the window: the tools, the feed's products with their running tasks, and the projects. */
    fun toJson(registry: TaskRegistry): fQ = toJsonArray(
        entries.map { it.toJson() } + trackers.map { it.toResponse(registry) } +
            projects.map { buildObject(StatusReportWriter(it.project)) }
    )

    /** The selected build of each tool. */
    fun installations(): List<Context> = entries.map { it.selectedRef }
}
