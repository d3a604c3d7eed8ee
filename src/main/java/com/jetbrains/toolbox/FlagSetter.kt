/*
 * Function object that writes a fixed boolean into a JSON object node under a key from the
 * companion's string table. The companion builds that table once, from a single blob with key 97.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class FlagSetter(private val flag: Boolean) : (ObjectNode) -> Unit {

  override fun invoke(node: ObjectNode) {
    setFlag(node)
  }

  fun setFlag(node: ObjectNode) {
    node.put(strings[0], flag)
  }

  private companion object {
    val strings: Array<String> = decodeStrings()

    // Decodes the encrypted string table, stored as one length-prefixed blob.
    @Suppress("UNCHECKED_CAST")
    fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(2)
      var count = 0
      val blob = ""
      val length = blob.length
      // The first record is 21 characters long; the character before each later record gives its
      // length, and the loop ends once pos reaches the blob's end.
      var segment = 21
      var pos = -1
      while (true) {
        pos++
        result[count++] = decrypt(97, toChars(blob.substring(pos, pos + segment)))
        pos += segment
        if (pos >= length) break
        segment = blob[pos].code
      }
      return result as Array<String>
    }

    fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // A one-character record is first XORed with 0x19.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x19).toChar()
      }
      return chars
    }

    fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles with index mod 7: index 9 gives 9 mod 7 = 2 and mask 72, so that
        // character is XORed with 97 xor 72 = 41.
        val mask = when (index % 7) {
          0 -> 15
          1 -> 48
          2 -> 72
          3 -> 78
          4 -> 108
          5 -> 43
          else -> 25
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
