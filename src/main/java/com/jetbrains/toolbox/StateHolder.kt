package com.jetbrains.toolbox

/** A [Publisher] that callers keep as the source of a state's changes. */
typealias StateHolder<T> = Publisher<T>
