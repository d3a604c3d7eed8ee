/*
 * Maps any string to a new, empty, insertion-ordered mutable set, a fresh one per call.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashSet
import java.util.function.Function

internal object EmptySetFunction : Function<String, Set<String>> {
    override fun apply(t: String): Set<String> {
        return LinkedHashSet()
    }
}
