package com.jetbrains.toolbox

import java.io.File

/**
 * Rewrites the absolute paths in a tool's properties into the portable form this program writes paths in
 * ([toRelativePath]), so that the properties can be taken over by another installation.
 */
internal object PathMigrationFunctions : (PropertyFile) -> Unit {
    override fun invoke(file: PropertyFile) {
        for ((key, value) in file.properties) {
            val path = File(value.trim())
            if (path.isAbsolute) {
                file.setProperty(key, path.toRelativePath())
            }
        }
    }
}
