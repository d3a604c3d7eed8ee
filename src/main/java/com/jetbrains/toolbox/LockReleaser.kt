package com.jetbrains.toolbox

/** Lets go of a lock taken before. */
interface LockReleaser {
    fun release()
}
