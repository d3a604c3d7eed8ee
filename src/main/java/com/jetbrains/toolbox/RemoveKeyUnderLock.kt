package com.jetbrains.toolbox

internal class RemoveKeyUnderLock(
  private val registry: TaskRegistry,
  private val key: String,
  private val callback: ProgressController
) : (Unit) -> Unit {

  override fun invoke(p1: Unit) {
    removeEntry(p1)
  }

  fun removeEntry(entry: Unit) {
    val taskStack = registry.lock
    taskStack.lock()

    try {
      registry.cache.remove(key)
      registry.keys.publish(null)
    } finally {
      taskStack.unlock()
    }
  }
}
