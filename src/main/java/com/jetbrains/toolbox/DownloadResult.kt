package com.jetbrains.toolbox

/**
 * Outcome of an HTTP request made by [HttpDownloader]: [ResponseHeaders] on success, [NotModified], [Cancelled]
 * or [ErrorResponse].
 */
sealed class DownloadResult
