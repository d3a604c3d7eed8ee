/*
 * Opens a source through the job's client, passing along its progress, downloader and result.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal class ApplicationFeedFetcher(val job: FeedDownloadJob) {

    suspend operator fun invoke(source: String): Flow<FeedChannel> {
        return job.client.createSource(source, job.progress, job.downloader, job.result)
    }
}
