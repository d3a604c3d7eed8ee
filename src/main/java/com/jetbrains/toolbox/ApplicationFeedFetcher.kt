package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal class ApplicationFeedFetcher(val job: FeedDownloadJob) {

    //Операторная функция invoke — позволяет вызвать объект как
    //функцию.
    suspend operator fun invoke(source: String): Flow<FeedChannel> {
        return job.client.createSource(source, job.progress, job.downloader, job.result)
    }
}




//Здесь выполняется обращение к job.client и
// вызов client.createSource(...), затем возвращается Ea<ApplicationFeed>.
