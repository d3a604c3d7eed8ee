package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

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
    fun findTool(selector: ObjectNode): ItemEntry? = entries.firstOrNull { it.matchesSelected(selector) }

    /** The tool whose selected build has the given id and channel, or null. */
    fun findToolByIds(id: String, channel: String): ItemEntry? =
        entries.firstOrNull { it.selectedRef.id == id && it.selectedRef.channel == channel }

    /** The product of the feed, not installed, that the given selector names, or null. */
    fun find(selector: ObjectNode): UpdateTracker? = trackers.firstOrNull { it.matches(selector) }

    /** The snapshot for the window: the tools, the feed's products with their running tasks, and the projects. */
    fun toJson(registry: TaskRegistry): ArrayNode = toJsonArray(
        entries.map { it.toJson() } + trackers.map { it.toResponse(registry) } +
            projects.map { buildObject(StatusReportWriter(it.project)) }
    )

    /** The selected build of each tool. */
    fun installations(): List<Context> = entries.map { it.selectedRef }
}
