package com.jetbrains.toolbox

/**
 * The installations of tools that are known: the ones this program installed, and the ones found elsewhere.
 */
interface PluginStorage {
    /** Installations found elsewhere on the machine, which this program could take over. */
    fun getAvailable(): List<Context>

    /** Installations this program made. */
    fun getInstalled(): List<Context>
}
