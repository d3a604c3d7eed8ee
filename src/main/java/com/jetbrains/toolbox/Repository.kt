package com.jetbrains.toolbox

/**
 * The catalog of products, as the update checks see it ([AppRepository]): an event when it changes, and a refresh
 * from the feeds before a download.
 */
interface Repository {
    fun observeState(): Observable<Unit>

    fun shouldDownload(force: Boolean): Boolean
}
