/*
 * Holds a name and a version. Its companion builds a string table once when the class loads, uses
 * one entry as the name of EMPTY (whose version is empty), and toString joins name and version
 * with entries from that table.
 */
package com.jetbrains.toolbox

data class ToolboxContext(val name: String, val version: String) {

  companion object {
    // Obfuscated string constants, decoded once when the class loads.
    private val strings: Array<String> = decodeTable()

    /**
     * Companion properties initialize from top to bottom, so strings must be declared above EMPTY,
     * or EMPTY would read it before it is set.
     */
    val EMPTY = ToolboxContext(strings[2], "")

    private fun decodeTable(): Array<String> {
      val table = ArrayList<String>(5)
      decodeBlob("", 17, 13, table)
      decodeBlob("", 10, 119, table)
      return table.toTypedArray()
    }

    // Each chunk after the first is prefixed by a char holding its length.
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var pos = 0
      while (true) {
        out += decode(key, blob.substring(pos, pos + length))
        pos += length
        if (pos >= blob.length) return
        length = blob[pos].code
        pos++
      }
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      // A single-char chunk gets an extra XOR before the loop.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x22).toChar()
      }
      for (index in chars.indices) {
        // The mask repeats every 7 characters and is XORed with key.
        val mask = when (index % 7) {
          0 -> 96
          1 -> 60
          2 -> 96
          3 -> 95
          4 -> 70
          5 -> 14
          else -> 34
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Replaces the data class's generated toString.
   */
  override fun toString() = "${strings[0]}$name${strings[3]}$version${""}"
}
