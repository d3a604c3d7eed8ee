/*
 * Downloads feed channels from every source path concurrently and merges them into one bundle of
 * products and patches. collectResults creates a progress task and collects the flow built by
 * createFlow on the IO dispatcher, keeping one channel per channel id. createSource loads a single
 * path. On any error except cancellation, createSource clears the shared OperationResult flag
 * instead of failing the flow. When that flag is false, the task title is changed before the task
 * is released, on both the normal and the throwing path.
 */
package com.jetbrains.toolbox

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ItemCollector(val verifier: CertificateChainVerifier, private val sourcePaths: List<String>, private val settings: SettingsFile, private val tasks: AppStore) {
  /**
   * This map is replaced as a whole after each successful collection and is keyed by channel id.
   */
  private var loadedItems = mapOf<String, FeedChannel>()

  suspend fun collectResults(indeterminate: Boolean): FeedPatchBundle {
    val downloader = HttpDownloader(settings)
    // The indeterminate argument selects the InstallState used for the task.
    val progress = tasks.createTask(strings[2], if (indeterminate) InstallState.INDETERMINATE else InstallState.INFERIOR)
    val result = OperationResult()
    val bundle = try {
      val map = mutableMapOf<String, FeedChannel>()
      createFlow(progress, downloader, result).flowOn(Dispatchers.IO).collect(object : FlowCollector<FeedChannel> {
        override suspend fun emit(value: FeedChannel) {
          // When channel ids repeat, the later emission overwrites the earlier one, so the last
          // channel to arrive wins.
          map[value.channelId] = value
        }
      })
      loadedItems = map
      val products = mutableListOf<ProductInfo>()
      loadedItems.values.forEach { products.addAll(it.feed.feedItems) }
      val patches = mutableListOf<Plugin>()
      loadedItems.values.forEach { patches.addAll(it.feed.patches) }
      FeedPatchBundle(products, patches)
    } catch (ex: Throwable) {
      // If a source has already failed, the title is switched before the exception propagates.
      if (!result.successful) {
        progress.setTitle(strings[0])
      }
      progress.release()
      throw ex
    }
    if (!result.successful) {
      progress.setTitle(strings[6])
    }
    progress.release()
    return bundle
  }

  @OptIn(FlowPreview::class)
  private fun createFlow(progress: ProgressController, downloader: HttpDownloader, result: OperationResult): Flow<FeedChannel> =
    sourcePaths.asFlow().flatMapMerge(transform = ApplicationFeedFetcher(FeedDownloadJob(this, progress, downloader, result))::invoke)

  internal suspend fun createSource(path: String, progress: ProgressController, downloader: HttpDownloader, result: OperationResult): Flow<FeedChannel> {
    return flow<FeedChannel> {
      try {
        emit(JsonFeedLoader(verifier, sourcePaths, settings, progress, downloader).load(path))
      } catch (e: Throwable) {
        // Cancellation is rethrown so the surrounding coroutine can still be cancelled.
        if (e is CancellationException)
          throw e
        // A failing source only marks the whole operation as unsuccessful.
        result.successful = false
      }
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(8)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 54
      var position = -1
      var key = 27
      var lastPart = false
      while (true) {
        position++
        table[count++] = decode(key, toChars(data.substring(position, position + chunk)))
        position += chunk
        if (position < length) {
          // The character that follows a chunk sets the length of the next chunk.
          chunk = data[position].code
          continue
        }
        if (lastPart)
          break
        // The table is stored in two parts, each with its own key.
        data = ""
        length = data.length
        chunk = 54
        position = -1
        key = 125
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra XOR with its own constant.
        chars[0] = (chars[0].code xor 3).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 114
          1 -> 11
          2 -> 81
          3 -> 65
          4 -> 117
          5 -> 20
          else -> 3
        }
        // Each character is XORed with the key combined with a mask that cycles every seven
        // positions.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
