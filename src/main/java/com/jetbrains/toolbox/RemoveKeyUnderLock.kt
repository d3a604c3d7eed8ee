/*
 * Removes one key from a registry's cache and publishes null on its keys, both while holding the
 * registry lock.
 */
package com.jetbrains.toolbox

internal class RemoveKeyUnderLock(
  private val registry: TaskRegistry,
  private val key: String,
  private val task: ProgressController
) : (Unit) -> Unit {

  override fun invoke(p1: Unit) {
    removeEntry(p1)
  }

  fun removeEntry(unit: Unit) {
    registry.lock.lock()

    try {
      registry.cache.remove(key)
      registry.keys.publish(null)
    } finally {
      registry.lock.unlock()
    }
  }
}
