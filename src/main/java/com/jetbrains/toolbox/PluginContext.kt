package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The build histories ([CacheEntry]) of the tools, one file per tool id in [directory].
 */
class PluginContext(private val directory: File) {
    private val entries = ConcurrentHashMap<String, CacheEntry>()

    fun entryFor(id: String): CacheEntry = entries.getOrPut(id) { FileCacheFactory.instance.openCache(File(directory, id)) }

    fun remove(id: String) {
        entries.remove(id)
        File(directory, id).delete()
    }
}
