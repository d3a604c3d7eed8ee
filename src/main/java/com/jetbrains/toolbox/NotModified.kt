package com.jetbrains.toolbox

/**
 * The server answered 304: the resource is unchanged since the given ETag.
 */
object NotModified : DownloadResult()
