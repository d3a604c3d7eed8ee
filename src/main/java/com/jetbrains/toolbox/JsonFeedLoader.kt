package com.jetbrains.toolbox

/**
 * Loads one catalog feed: downloads it and reads it with [Parser], which checks its signature first.
 *
 * The sources are all the feed addresses of this load; [load] takes one of them.
 */
internal class JsonFeedLoader(
    private val verifier: CertificateChainVerifier,
    sources: List<String>,
    settings: SettingsFile,
    private val progress: ProgressController,
    private val downloader: HttpDownloader,
) {
    suspend fun load(path: String): FeedChannel {
        val (result, bytes) = downloader.fetchBytesSuspend(path, null, -1L, progress)
        if (result !is ResponseHeaders) {
            fail("$path: $result")
        }
        val feed = Parser(verifier).parse(path, bytes)
        return FeedChannel(path, feed.feedGenerationTime, feed)
    }
}
