/*
 * Function object that fills a settings store from a JSON array under one label. Each call first
 * removes the label's entry, then reads each array element as an object and takes a nested details
 * object from it. When that object is not empty, its name and version are added to the store,
 * flagged true, under the label. Field keys come from a string table that the companion builds
 * once.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode

internal class EntryWriter(
  private val appController: AppController,
  private val label: String,
  private val entries: ArrayNode
) : (SettingsStore2) -> Unit {

  override fun invoke(store: SettingsStore2) {
    addItems(store)
  }

  fun addItems(store: SettingsStore2) {
    // Removal comes before the loop, so it cannot touch entries this call adds.
    store.removeEntry(label)
    for (entry in entries) {
      val obj = entry.asObject()
      val details = obj.get(strings[3]).asObject()
      // Elements whose details object is empty add nothing to the store.
      if (!details.isEmpty()) {
        val name: String = details.get(strings[2]).optString()
        val version: String = details.get(strings[1]).optString()
        store.addEntry(name, version, true, label)
      }
    }
  }

  private companion object {
    val strings: Array<String> = decodeStrings()

    // Decodes the encrypted string table, stored as two length-prefixed blobs with their own keys.
    @Suppress("UNCHECKED_CAST")
    fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(4)
      var count = 0
      var blob = ""
      var length = blob.length
      // Length of the first record; each later record's length is the code of the character just
      // before it.
      var segment = 12
      var key = 97
      var pos = -1
      var lastBlob = false
      while (true) {
        // Skips the length character; starting pos at -1 makes the first record begin at index 0.
        pos++
        result[count++] = decrypt(key, toChars(blob.substring(pos, pos + segment)))
        pos += segment
        if (pos < length) {
          segment = blob[pos].code
          continue
        }
        if (lastBlob) break
        // When the first blob runs out, the same walk repeats over the second blob with its own
        // first length and key, and lastBlob ends it there.
        blob = ""
        length = blob.length
        segment = 2
        key = 74
        pos = -1
        lastBlob = true
      }
      return result as Array<String>
    }

    fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // A one-character record gets an extra XOR with 0x59 before decrypt.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x59).toChar()
      }
      return chars
    }

    fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 70
          1 -> 102
          2 -> 34
          3 -> 87
          4 -> 117
          5 -> 75
          else -> 89
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
