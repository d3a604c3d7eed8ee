/*
 * Resolves the app's fromVersion setting inside the context's install path as an absolute path,
 * returning null when the setting is empty or when resolving throws, which is logged at info.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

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
            Logger.info(e)
            return null
        }
        return resolvedPath.absolutePath
    }
}
