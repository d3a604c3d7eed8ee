package com.jetbrains.toolbox

/**
 * Finds the installations of tools on the machine that this program did not make.
 */
interface ProviderSelector {
    fun findItems(): List<Context>
}
