// Stand-ins for the obfuscated kotlinx.coroutines.flow names in `b.a.b`: Ea = Flow, Eb = FlowCollector (implemented
// by the project under the member name `a`), Ec = the FlowKt builders and operators. kotlinx-coroutines-core does the
// work; the obfuscated instance members are in com/jetbrains/toolbox/CoroutineMembers.kt.
package b.a.b

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.coroutines.CoroutineContext

typealias Ea<T> = Flow<T>

/** A `FlowCollector` whose `emit` is written as `a`. */
interface Eb<T> : FlowCollector<T> {
    suspend fun a(value: T)

    override suspend fun emit(value: T) = a(value)
}

/** `asFlow`, `flowOn`, `flatMapMerge` and the `flow { }` builder. */
object Ec {
    fun <T> a(items: Iterable<T>): Flow<T> = items.asFlow()

    fun <T> a(flow: Flow<T>, context: CoroutineContext): Flow<T> = flow.flowOn(context)

    @OptIn(FlowPreview::class)
    fun <T, R> a(flow: Flow<T>, transform: suspend (T) -> Flow<R>): Flow<R> = flow.flatMapMerge(transform = transform)

    fun <T> a(block: suspend FlowCollector<T>.() -> Unit): Flow<T> = flow(block)
}
