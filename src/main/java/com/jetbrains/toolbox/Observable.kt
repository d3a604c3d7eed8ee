package com.jetbrains.toolbox

import kotlin.concurrent.write

/**
 * Read side of a [Publisher]: [subscribe] adds a listener and returns the handle that [release]s it again.
 *
 * @property registry The publisher that holds the listeners.
 */
class Observable<T> internal constructor(internal val registry: Publisher<T>) {
    fun subscribe(listener: (T) -> Unit): ResourceHandle<T> = ResourceHandle(this, registry.register(listener))

    fun release(id: Int) {
        registry.lock.write { registry.listeners.remove(id) }
    }
}
