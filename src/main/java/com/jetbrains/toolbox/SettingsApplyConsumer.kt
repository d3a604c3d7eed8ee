/*
 * Removes from the settings store the entry matching the captured item's channel id and channel
 * name. The third argument is one of two table strings, chosen by whether the item is locked. The
 * table is decoded once, in the companion's init, with a single fixed key.
 */
package com.jetbrains.toolbox

/**
 * Removes the matching entry of the captured item from the settings store.
 */
internal class SettingsApplyConsumer(private val owner: ItemEntry) : (SettingsStore2) -> Unit {

  override fun invoke(store: SettingsStore2) {
    apply(store)
  }

  fun apply(store: SettingsStore2) {
    // A locked item passes the third table entry and any other item the second.
    store.removeMatching(owner.channelId, owner.channelName, if (owner.isLocked) strings[2] else strings[1])
  }

  companion object {
    private var strings: Array<String> = emptyArray()

    // Decodes the string table
    init {
      val decoded = arrayOfNulls<String>(3)
      var count = 0
      val data = ""
      val length = data.length
      // The first entry is 2 chars long; the char that follows each entry gives the length of the
      // next.
      var chunk = 2
      var pos = -1
      while (true) {
        pos++
        decoded[count++] = decodeChars(92, xorChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
          break
        }
        chunk = data[pos].code
      }
      strings = decoded as Array<String>
    }

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // An entry of one char gets an extra XOR before the shared mask.
        chars[0] = (chars[0].code xor 0x4d).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 49
          1 -> 91
          2 -> 65
          3 -> 72
          4 -> 11
          5 -> 63
          else -> 77
        }
        // With key 92, index 0 uses mask 49, so the char is XORed with 92 xor 49 = 109.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
