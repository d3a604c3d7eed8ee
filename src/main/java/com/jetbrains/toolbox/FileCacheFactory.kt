package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

class FileCacheFactory private constructor() {
    fun openCache(file: File): CacheEntry = CacheEntry(file, loadCache(file))

    private fun loadCache(file: File): ObjectNode = try {
        FileStore.readFile(file)
    } catch (e: Throwable) {
        // An unreadable cache is replaced by a fresh object that is written back to the file
        buildObject().also { FileStore.writeFile(file, it) }
    }

    companion object {
        /** The one factory; the class keeps no state. */
        val instance = FileCacheFactory()
    }
}
