package com.jetbrains.toolbox

//Экземпляр представляет собой команду загрузки фида.
internal class ApplicationFeedRetriever(private val job: FeedDownloadJob) {

    suspend operator fun invoke(url: String) =
        job.client.createSource(url, job.progress, job.downloader, job.result)
}
