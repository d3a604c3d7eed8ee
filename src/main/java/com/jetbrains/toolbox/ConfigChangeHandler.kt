package com.jetbrains.toolbox

/** Refreshes the update state of [manager] when the catalog changes. */
internal class ConfigChangeHandler(private val manager: UpdateManager) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        manager.refreshState()
    }
}
