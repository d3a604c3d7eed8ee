/*
 * Runs a callback and logs the message whenever the message contains a match for the given
 * pattern, and ignores messages with no match. The log prefix is unpacked once from a packed text
 * table in the companion.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class LogNonBlankMessage(
  private val matcher: Regex,
  private val callback: () -> Unit
) : (String) -> Unit {

  override fun invoke(message: String) {
    handle(message)
  }

  fun handle(message: String) {
    if (matcher.containsMatchIn(message)) {
      // The callback runs before the log call, so if the callback throws, nothing is logged.
      callback()
      Logger.info(messages[1] + message)
    }
  }

  companion object {
    private val messages: Array<String> = unpack("", 3, 111, 2)

    // Splits the packed text into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun unpack(packed: String, firstSize: Int, key: Int, count: Int): Array<String> {
      val result = arrayOfNulls<String>(count)
      var index = 0
      var offset = -1
      var size = firstSize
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
      // A chunk of a single char gets an extra XOR before the shared decoding step.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x23).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by char position and is combined with the key
        // before each char is XORed.
        val mask = when (index % 7) {
          0 -> 96
          1 -> 5
          2 -> 48
          3 -> 119
          4 -> 9
          5 -> 50
          else -> 35
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
