/*
 * Collects the non-empty object stored under one fixed field of each array element and writes
 * them, as a new array, under another field of the given config node. The field names come from a
 * text table that is unpacked once, when the companion is first used.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class CollectFilteredItems(
  private val controller: AppController,
  private val item: ItemEntry,
  private val items: ArrayNode
) : (ObjectNode) -> Unit {

  override fun invoke(json: ObjectNode) {
    collect(json)
  }

  fun collect(config: ObjectNode) {
    val result = ArrayList<ObjectNode>()

    // Each element is read as an object, and an element whose field holds an empty object is
    // skipped, so the output array can be shorter than the input.
    for (value in items) {
      val node = value.asObject()
      val table = node.get(messages[3]).asObject()
      if (!table.isEmpty()) {
        result.add(table)
      }
    }

    // Any earlier value under this field is overwritten by the new array.
    config.replace(messages[4], toJsonArray(result))
  }

  companion object {
    private val messages: Array<String> = unpackAll()

    // The texts come from two packed blocks, each decoded with its own key.
    @Suppress("UNCHECKED_CAST")
    private fun unpackAll(): Array<String> {
      val result = arrayOfNulls<String>(5)
      // The first block returns the next free slot, and the second block starts writing from
      // there.
      val next = unpackInto("", 15, 2, result, 0)
      unpackInto("", 9, 1, result, next)
      return result as Array<String>
    }

    // Splits the packed text into length-prefixed chunks and decodes each one.
    private fun unpackInto(packed: String, firstSize: Int, key: Int, into: Array<String?>, start: Int): Int {
      var index = start
      var offset = -1
      var size = firstSize
      while (true) {
        // The offset starts at -1, so the first chunk begins at zero, and each later step skips
        // the length char that comes before its chunk.
        offset++
        into[index++] = decode(key, prepare(packed.substring(offset, offset + size)))
        offset += size
        if (offset >= packed.length) break
        size = packed[offset].code
      }
      return index
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 65
          1 -> 42
          2 -> 15
          3 -> 119
          4 -> 34
          5 -> 12
          else -> 90
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
