package com.jetbrains.toolbox

/**
 * Consumer that hands each [ChangeEvent] to its owner for refreshing.
 *
 * @property owner The [ProjectManager] instance that is refreshed from the event.
 */
internal class ItemConsumer(private val owner: ProjectManager) : (ChangeEvent) -> Unit {
    override fun invoke(event: ChangeEvent) {
        consume(event)
    }

    fun consume(event: ChangeEvent) {
        ProjectManager.refreshFrom(owner, event)
    }
}
