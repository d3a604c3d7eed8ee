/*
 * Function object that puts a fixed JSON node into any object node it is given, under a field name
 * from the companion's string table. The companion builds that table once, from one blob with key
 * 69. Lambda(1) declares arity one.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.jvm.internal.Lambda

internal class ValueSetter(private val target: ObjectNode) : Lambda<Unit>(1), (ObjectNode) -> Unit {

  override fun invoke(node: ObjectNode) {
    setValue(node)
  }

  fun setValue(node: ObjectNode) {
    // replace sets the field whether or not the node already has it.
    node.replace(strings[0], target)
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
      var segment = 6
      var pos = -1
      while (true) {
        pos++
        result[count++] = decrypt(69, toChars(blob.substring(pos, pos + segment)))
        pos += segment
        // The loop stops once pos reaches the end of the blob; otherwise the character at pos
        // gives the next record's length.
        if (pos >= length) break
        segment = blob[pos].code
      }
      return result as Array<String>
    }

    fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // A one-character record is first XORed with 0xd.
        chars[0] = (chars[0].code xor 0xd).toChar()
      }
      return chars
    }

    fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 11
          1 -> 48
          2 -> 44
          3 -> 94
          4 -> 37
          5 -> 30
          else -> 13
        }
        // At index 0 the mask is 11, so with key 69 the character is XORed with 69 xor 11 = 78.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
