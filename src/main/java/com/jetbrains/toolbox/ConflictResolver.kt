package com.jetbrains.toolbox

class ConflictResolver(private val registry: SnapshotHolder, private val keyResolver: KeyResolver) {
    fun hasConflict(item: Context): Boolean {
        val conflictKey = keyResolver.resolveName(item) ?: return false
        return registry.current().trackers.any { entry ->
            val other = entry.selected
            other.provider() != item.provider() && keyResolver.resolveName(other) == conflictKey
        }
    }

    fun groupByKey(item: Context): Map<String, List<Context>> {
        val grouped = mutableMapOf<String, List<Context>>()
        val entries = registry.current().trackers.iterator()
        while (entries.hasNext()) {
            val entry = entries.next()
            val other = entry.selected
            if (other.isSameAs(item)) continue
            val resolvedKey = keyResolver.resolveName(other)
            if (resolvedKey != null) {
                grouped.compute(resolvedKey, ItemListMerger(other))
            }
        }
        return grouped
    }
}
