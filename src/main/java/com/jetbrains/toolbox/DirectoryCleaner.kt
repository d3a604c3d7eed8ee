/*
 * Empties a cache directory: clean resolves the request path, and clear does nothing unless that
 * path is an existing, listable, non-empty directory.
 */
package com.jetbrains.toolbox

import java.io.File

object DirectoryCleaner {
    fun clean(request: CacheRequest) = clear(File(request.path))

    fun clear(dir: File) {
        if (!dir.exists()) {
            return
        }
        if (!dir.isDirectory) {
            return
        }

        val children: Array<String>? = dir.list()
        if (children == null) {
            return
        }
        if (children.isEmpty()) {
            return
        }

        deleteRecursively(dir)
    }
}
