/*
 * Schedules an item check for every cache request, ignoring its contents.
 */
package com.jetbrains.toolbox

internal class ReloadOnEventTrigger(
    private val itemWatcher: ItemWatcher
) : (CacheRequest) -> Unit {
    override fun invoke(request: CacheRequest) {
        itemWatcher.scheduleCheck()
    }
}
