package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

open class FilePathResolver protected constructor() {
    fun resolvePath(context: Context): String? {
        val entity = context.app().settings
        val path = entity.fromVersion
        if (path.isEmpty()) {
            return null
        }

        val resolvedPath = try {
            File(context.installPath).resolveInside(entity.fromVersion)
        } catch (e: Throwable) {
            W8.i.c(e)
            return null
        }
        return resolvedPath.absolutePath
    }
}
