/*
 * Produces the processor state that a download should work from and passes it to a callback. When
 * the repository says a download is due, the processor is refreshed with the before-download
 * trigger; otherwise its current state is reused. A failure in either path is logged and sent to
 * the callback as null.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class DownloadAction(
  private val source: StateSource,
  private val callback: (CheckRequest?) -> Unit
) : () -> Unit {

  override fun invoke() {
    download()
  }

  fun download() {
    try {
      val result = if (source.repository.shouldDownload(true)) {
        Logger.debug(messages[1])
        source.processor.refresh(CheckTrigger.BEFORE_DOWNLOAD)
      } else {
        Logger.debug(messages[0])
        source.processor.getState()
      }
      callback(result)
    } catch (error: Throwable) {
      Logger.warn(error, messages[2] + error.message)
      callback(null)
    }
  }

  companion object {
    private val messages: Array<String> = unpack("", 52, 31, 3)

    // Splits the packed text into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun unpack(packed: String, firstSize: Int, key: Int, count: Int): Array<String> {
      val result = arrayOfNulls<String>(count)
      var index = 0
      var offset = -1
      var size = firstSize
      // Each pass decodes one chunk, and after the first chunk, a chunk's length is the code of
      // the char just before it.
      while (true) {
        offset++
        result[index++] = decode(key, prepare(packed.substring(offset, offset + size)))
        offset += size
        if (offset >= packed.length) break
        size = packed[offset].code
      }
      return result as Array<String>
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x10).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 51
          1 -> 115
          2 -> 8
          3 -> 86
          4 -> 71
          5 -> 113
          else -> 16
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
