package com.jetbrains.toolbox

/**
 * Passes to the window the space that the older builds of the tools take ([SizeTracker.formattedSize]) each time it
 * changes.
 */
internal class SizeChangeHandler(private val dispatcher: CommandDispatcher) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        dispatcher.storeSetting(TOPIC, createObject(SIZE to dispatcher.sizeTracker.formattedSize))
    }

    private companion object {
        const val TOPIC = "reclaimableSize"
        const val SIZE = "size"
    }
}
