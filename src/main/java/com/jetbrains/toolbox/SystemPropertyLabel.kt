/*
 * Builds a label once, when the object is first accessed. The label is a decoded prefix, followed
 * by the value of one JVM system property, followed by a closing parenthesis.
 */
package com.jetbrains.toolbox

object SystemPropertyLabel {
  val label: String

  init {
    val strings = decodeStrings()
    // System.getProperty returns null for a property that is not set, and string concatenation
    // then inserts the text "null".
    label = strings[1] + System.getProperty(strings[0]) + ')'
  }

  // Decodes the object's string table.
  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val table = arrayOfNulls<String>(2)
    var count = 0
    val data = ""
    val length = data.length
    var chunk = 7
    var index = -1
    // Uses a single segment with a fixed key of 123 and stops as soon as the index passes the end
    // of the data.
    while (true) {
      index++
      table[count++] = decode(123, toChars(data.substring(index, index + chunk)))
      index += chunk
      if (index >= length) {
        break
      }
      chunk = data[index].code
    }
    return table as Array<String>
  }

  private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      // A one-character piece gets an extra fixed XOR before unmasking.
      chars[0] = (chars[0].code xor 0x3f).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 99
        1 -> 127
        2 -> 36
        3 -> 120
        4 -> 79
        5 -> 65
        else -> 63
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
