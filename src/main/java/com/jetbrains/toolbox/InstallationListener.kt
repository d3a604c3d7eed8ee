package com.jetbrains.toolbox

/**
 * Told by [AppController] after it installed, updated or removed an installation of a tool.
 */
interface InstallationListener {
    fun onInstalled(installation: Context)

    fun onUpdated(installation: Context)

    fun onUninstalled(installation: Context)
}
