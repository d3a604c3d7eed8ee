/*
 * Abstract base keeping the current Project list, initially empty, in an AtomicReference and
 * change events in a StateHolder; subclasses implement submit and clear and update both through
 * the internal accessors.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

@Suppress("unused")
abstract class ItemStore {
    private val changeQueue = StateHolder<ChangeEvent>()
    private val items = AtomicReference<List<Project>>(listOf())

    abstract fun submit(request: CheckRequest)

    abstract fun clear()

    fun getItems(): List<Project> = items.get()

    fun getChanges(): StateFlow<ChangeEvent> = changeQueue.subscribable

    internal fun getChangeQueue(): StateHolder<ChangeEvent> {
        return changeQueue
    }

    internal fun getItemsReference(): AtomicReference<List<Project>> {
        return items
    }
}
