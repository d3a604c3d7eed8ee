package com.jetbrains.toolbox

/**
 * Listener that asks its owner to schedule a check whenever a [StateChangeEvent] arrives.
 *
 * @property owner The [ItemWatcher] instance whose scheduleCheck is invoked on events.
 */
internal class StateChangedListener(private val owner: ItemWatcher) : (StateChangeEvent) -> Unit {
    override fun invoke(event: StateChangeEvent) {
        handle(event)
    }

    fun handle(@Suppress("UNUSED_PARAMETER") event: StateChangeEvent) {
        owner.scheduleCheck()
    }
}
