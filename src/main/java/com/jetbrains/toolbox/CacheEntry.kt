package com.jetbrains.toolbox

/** The build history of one tool, kept in a file: the [ProductCache] of that tool. */
typealias CacheEntry = ProductCache
