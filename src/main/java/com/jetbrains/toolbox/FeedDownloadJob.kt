package com.jetbrains.toolbox

/**
 * One load of the feeds: the collector and what each feed source is loaded with.
 */
internal class FeedDownloadJob(
    val client: ItemCollector,
    val progress: ProgressController,
    val downloader: HttpDownloader,
    val result: OperationResult,
)
