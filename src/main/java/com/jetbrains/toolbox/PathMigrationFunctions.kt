package com.jetbrains.toolbox

import java.io.File

/**
 * Rewrites the absolute paths in a tool's properties into the portable form this program writes paths in
 * ([toRelativePath]), so that the properties can be taken over by another installation.
 */
internal object PathMigrationFunctions : (PropertyFile) -> Unit {
    override fun invoke(p1: PropertyFile) {
        for ((key, value) in p1.properties) {
            val file = File(value.trim())
            if (file.isAbsolute) {
                p1.setProperty(key, file.toRelativePath())
            }
        }
    }
}
