package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.time.Instant

/**
 * The history of one tool's builds, kept in [file]: for each install path, the time of each event recorded for the
 * build there ([record], [launch]). The build used last is the one to select, the one used before it the previous.
 */
class CacheEntry(private val file: File, private val root: fR) {
    fun record(context: Context, event: String, time: Instant) {
        val entry = root.a(context.installPath).asObject()
        entry.a(event, time.toEpochMilli())
        root.c(context.installPath, entry)
        FileStore.writeFile(file, root)
    }

    /** Records that [context] was used now, for [event]. */
    fun launch(context: Context, event: String) = record(context, event, Instant.now())

    /** The candidate used last, or the first one when none was recorded. */
    fun select(candidates: List<Context>): Context? = sortCandidates(candidates).firstOrNull()

    /** The candidate used before the last one, or null. */
    fun findUpdate(candidates: List<Context>): Context? =
        sortCandidates(candidates).getOrNull(1)?.takeIf { lastUsed(it) > 0L }

    /** The candidates, used last first. */
    fun sortCandidates(candidates: List<Context>): List<Context> = candidates.sortedByDescending { lastUsed(it) }

    private fun lastUsed(context: Context): Long {
        val entry = root.a(context.installPath).asObject()
        return entry.e().asSequence().maxOfOrNull { entry.a(it).optLong() } ?: 0L
    }
}
