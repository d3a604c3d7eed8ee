package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Subject of an event stream: [publish] hands a value to every listener currently subscribed to [subscribable].
 * Thread-safe; listeners run on the publishing thread, after the registry lock is let go.
 */
class Publisher<T> {
    internal val lock = ReentrantReadWriteLock()
    internal val listeners = LinkedHashMap<Int, (T) -> Unit>()
    private var nextId = 0

    val subscribable: Observable<T> = Observable(this)

    fun publish(value: T) {
        val current = lock.read { listeners.values.toList() }
        for (listener in current) {
            listener(value)
        }
    }

    internal fun register(listener: (T) -> Unit): Int = lock.write {
        val id = nextId++
        listeners[id] = listener
        id
    }
}
