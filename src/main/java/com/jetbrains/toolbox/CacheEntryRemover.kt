/*
 * Unregisters the listener stored under key and passes the argument on to callback only if that
 * listener was still registered.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.write

internal class CacheEntryRemover(private val key: Int, private val subscribable: Subscribable, private val callback: (Any) -> Unit) : Function1<Any, Unit> {
    override fun invoke(p1: Any) {
        subscribable.registry.lock.write {
            subscribable.registry.listeners.remove(key) != null
        }.also { success ->
            if (success) {
                // This runs after the write lock is released, and only for the call whose remove
                // actually found the entry.
                callback(p1)
            }
        }
    }
}
