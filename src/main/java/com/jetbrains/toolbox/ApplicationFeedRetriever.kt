package com.jetbrains.toolbox

/** A feed download: [invoke] opens the feed at a URL. */
internal class ApplicationFeedRetriever(private val job: FeedDownloadJob) {

    suspend operator fun invoke(url: String) =
        job.client.createSource(url, job.progress, job.downloader, job.result)
}
