package com.jetbrains.toolbox

/** An [Observable] of a state's changes (this project's type, not the coroutines one). */
typealias StateFlow<T> = Observable<T>
