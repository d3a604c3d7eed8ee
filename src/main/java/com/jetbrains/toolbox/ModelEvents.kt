package com.jetbrains.toolbox

/**
 * The per-installation settings store under the name some constructors give it: [FileValueStore], whose
 * [FileValueStore.observeCache] tells of each change.
 */
typealias ModelEvents = FileValueStore
