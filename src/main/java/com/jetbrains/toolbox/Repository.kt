package com.jetbrains.toolbox

/**
 * The store of the tools' installations, as the update checks see it: an event when it changes, and whether it
 * should be looked at again before a download.
 */
interface Repository {
    fun observeState(): Observable<Unit>

    fun shouldDownload(force: Boolean): Boolean
}
