/*
 * Writes a string into a JSON object under a fixed field, or removes a field when the string is
 * empty. The field names are taken from a table that is unpacked once in the companion.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class SetOptionalValue(
  private val value: String
) : (ObjectNode) -> Unit {

  override fun invoke(node: ObjectNode) {
    applyValue(node)
  }

  fun applyValue(node: ObjectNode) {
    // An empty value counts as absent, so nothing is stored for it, and removal and writing use
    // different table entries.
    if (value.isEmpty()) {
      node.remove(messages[2])
    } else {
      node.put(messages[1], value)
    }
  }

  companion object {
    private val messages: Array<String> = unpack("", 8, 93, 3)

    // Splits the packed text into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun unpack(packed: String, firstSize: Int, key: Int, count: Int): Array<String> {
      val result = arrayOfNulls<String>(count)
      var index = 0
      var offset = -1
      var size = firstSize
      while (true) {
        // Chunks sit back to back, and each chunk after the first is preceded by a char that holds
        // its length.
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
        chars[0] = (chars[0].code xor 0x5f).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 9
          1 -> 104
          2 -> 31
          3 -> 55
          4 -> 84
          5 -> 119
          else -> 95
        }
        // XOR is its own inverse, so applying the same key and mask pattern again would restore
        // the packed form.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
