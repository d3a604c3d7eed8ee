package com.jetbrains.toolbox

import java.io.File

/**
 * Files of an item's selected context.
 */
object ItemFiles {
    /**
     * Returns the directory the context is installed in.
     */
    fun resolveFile(context: Context): File = File(context.installPath)
}
