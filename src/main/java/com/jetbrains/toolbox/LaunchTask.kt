package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.kotlin.Logger

internal class LaunchTask(
  val appController: AppController,
  val item1: Context,
  private val options: ProgressController,
  val request: ItemEntry,
  val item2: Context
) : Lambda<Unit>(0), () -> Unit {

  override fun invoke() {
    execute()
  }

  fun execute() {
    try {
      try {
        appController.activate(item1, options)
        Logger.trace(strings[3] + item1 + strings[6])
      } catch (e: Throwable) {
        Logger.info(strings[2] + item1 + strings[5] + e.message)
        val wielder = appController.notifier
        val errorPrefix = strings[4]
        wielder.showError(errorPrefix + e.message)
        val analyticServer = appController.analytics
        val id = request.channelId
        val sourceId = item1.id
        val targetId = item2.id
        val status = strings[0]
        analyticServer.reportToolStatus(id, sourceId, targetId, status)
        return
      }
      appController.installedRegistry.openWith(item1, item2)
      appController.forEachPlugin { plugin ->
        plugin.installFrom(item2, item1)
      }
      appController.saveMeta(request, item1.metadata())
      appController.analytics.reportToolStatus(
        request.channelId,
        item1.id,
        item2.id,
        strings[1]
      )
    } finally {
      appController.installer.refresh()
      options.release()
    }
  }

  private companion object {
    val strings: Array<String> = decodeStrings()

    // Decodes the encrypted string table, stored as two length-prefixed blobs with their own keys.
    @Suppress("UNCHECKED_CAST")
    fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(7)
      var count = 0
      var blob = ""
      var length = blob.length
      var segment = 6
      var key = 28
      var pos = -1
      var lastBlob = false
      while (true) {
        pos++
        result[count++] = decrypt(key, toChars(blob.substring(pos, pos + segment)))
        pos += segment
        if (pos < length) {
          segment = blob[pos].code
          continue
        }
        if (lastBlob) break
        blob = ""
        length = blob.length
        segment = 34
        key = 82
        pos = -1
        lastBlob = true
      }
      return result as Array<String>
    }

    fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x70).toChar()
      }
      return chars
    }

    fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 36
          1 -> 19
          2 -> 110
          3 -> 118
          4 -> 1
          5 -> 126
          else -> 112
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
