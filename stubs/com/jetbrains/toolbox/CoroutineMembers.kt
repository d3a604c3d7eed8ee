// Stand-ins for the obfuscated members of kotlinx.coroutines classes (`b.a.CE` CancellableContinuation, `b.a.b.Ea`
// Flow, `b.a.b.Eb` FlowCollector). kotlinx-coroutines-core does the work.
package com.jetbrains.toolbox

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun CancellableContinuation<*>.g(): Boolean = isCancelled

suspend fun <T> Flow<T>.a(collector: FlowCollector<T>) = collect(collector)

suspend fun <T> FlowCollector<T>.a(value: T) = emit(value)
