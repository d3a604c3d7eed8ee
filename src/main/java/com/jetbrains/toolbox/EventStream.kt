package com.jetbrains.toolbox

/** An [Observable] of model events. */
typealias EventStream<T> = Observable<T>
