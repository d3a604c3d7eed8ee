package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The running tasks whose progress the window shows: [createTask] starts one, its [ProgressController] reports every
 * change through [notifyChanged] and takes it off with [unregister]. [changes] hands on the tasks after each change.
 */
class AppStore {
    private val lock = ReentrantLock()
    private val items = ArrayList<ItemState>()
    private val nextId = AtomicInteger()
    private val publisher = Publisher<List<ItemState>>()

    val changes: Observable<List<ItemState>>
        get() = publisher.subscribable

    fun createTask(title: String, state: InstallState, cancellable: Boolean = true): ProgressController {
        val item = ItemState(
            nextId.incrementAndGet().toString(), System.currentTimeMillis(), "", AtomicLong(), 0L, state, title,
            cancellable, AtomicBoolean(false)
        )
        lock.withLock { items.add(item) }
        notifyChanged()
        return ProgressController(item, this)
    }

    fun notifyChanged() {
        publisher.publish(lock.withLock { items.toList() })
    }

    fun unregister(item: ItemState) {
        lock.withLock { items.remove(item) }
        notifyChanged()
    }
}
