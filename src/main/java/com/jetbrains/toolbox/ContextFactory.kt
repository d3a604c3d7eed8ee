package com.jetbrains.toolbox

import java.io.File

/**
 * Reads the name and version of the Linux distribution from os-release, for the environment description.
 */
internal object ContextFactory : () -> ToolboxContext {
    override fun invoke(): ToolboxContext {
        val release = File("/etc/os-release").readProperties()
        val name = release["NAME"] ?: return ToolboxContext.EMPTY
        return ToolboxContext(name.trim('"'), release["VERSION_ID"].orEmpty().trim('"'))
    }
}
