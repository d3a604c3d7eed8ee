package com.jetbrains.toolbox

/** A [Publisher] of model events. */
typealias EventSource<T> = Publisher<T>
