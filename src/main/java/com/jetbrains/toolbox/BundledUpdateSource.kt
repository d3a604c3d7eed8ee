package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

/**
 * The recent projects of the installed tools, on every system: those each tool lists in its settings folders, read
 * through [index], with the tool attached. The installed tools come with each model ([submit]); [clear] reads anew.
 */
internal class BundledUpdateSource(private val index: BundledIndex) : ItemStore() {
    private val tools = AtomicReference<List<Context>>(emptyList())

    override fun submit(givenCode: CheckRequest) {
        val installed = givenCode.installations()
        if (tools.getAndSet(installed) != installed) {
            refresh(ChangeEvent.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun clear() = refresh(ChangeEvent.FORCED_UPDATE)

    private fun refresh(event: ChangeEvent) = Dispatcher.execute { synchronized(this) { read(event) } }

    private fun read(event: ChangeEvent) {
        val projects = tools.get().flatMap { tool ->
            tool.app().icon?.products.orEmpty()
                .flatMap(index::loadProjects)
                .onEach { it.addChild(ProductEntry(tool, "")) }
        }
        if (getItemsReference().getAndSet(projects) != projects) {
            getChangeQueue().publish(event)
        }
    }
}
