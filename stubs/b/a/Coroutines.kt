// Stand-ins for the obfuscated kotlinx.coroutines names in `b.a` (kotlinx.coroutines): C8 = Dispatchers,
// CE = CancellableContinuation, CZ = CoroutineScope. kotlinx-coroutines-core does the work;
// the obfuscated instance members are in com/jetbrains/toolbox/CoroutineMembers.kt.
package b.a

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

typealias CE<T> = kotlinx.coroutines.CancellableContinuation<T>

typealias CZ = CoroutineScope

/** `Dispatchers.IO`. */
object C8 {
    fun b(): CoroutineDispatcher = Dispatchers.IO
}
