/*
 * Keeps a list reference behind a ReentrantLock: setItems stores the caller's list as given,
 * getItems returns a copy made under the lock, and clear resets to empty.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ThreadSafeList<T> {
   private var contents: List<T> = emptyList()
   private val lock = ReentrantLock()

   fun getItems(): List<T> {
      this.lock.withLock {
         // Returning a copy means later setItems or clear calls do not change lists already handed
         // out.
         return contents.toList()
      }
   }

   fun setItems(items: List<T>) {
      this.lock.withLock {
         contents = items
      }
   }

   fun clear() {
      this.lock.withLock {
         contents = emptyList()
      }
   }
}
