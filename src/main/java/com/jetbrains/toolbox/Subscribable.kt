package com.jetbrains.toolbox

/** An [Observable] of any type, as the listener registry sees it. */
typealias Subscribable = Observable<*>
