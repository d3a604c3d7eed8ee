/*
 * Read-only wrapper over a JSON object whose getters each read one field through a decoded key
 * table. Equality and hashing delegate to the node, and json hands out a deep copy, so edits to it
 * never reach the wrapped node.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

public class SettingsHolder(private val node: ObjectNode) {

  /**
   * False as soon as any one of the three strings is empty.
   */
  public val isComplete: Boolean
    get() = applicationType != "" && fromBuild != "" && toBuild != ""

  public val applicationType: String
    get() = node.get(keys[5]).optString()

  public val fromBuild: String
    get() = node.get(keys[1]).optString()

  public val toBuild: String
    get() = node.get(keys[0]).optString()

  val url: String
    get() = node.get(keys[3]).optString()

  /**
   * asLong(0L) yields 0 when the field's value cannot be read as a number.
   */
  val size: Long
    get() = node.get(keys[4]).asLong(0L)

  val json: ObjectNode
    get() = node.deepCopy()

  /**
   * A non-SettingsHolder argument makes the right side null, and since node is never null the
   * result is false. Otherwise this is deep JSON equality.
   */
  override fun equals(other: Any?): Boolean {
    val that = (other as? SettingsHolder)
    return this.node == that?.node
  }

  /**
   * Uses the node's hash, matching equals, which compares nodes.
   */
  override fun hashCode(): Int {
    return node.hashCode()
  }

  companion object {
    private val keys: Array<String>

    // Builds the key table from two encoded blocks; each block holds length-prefixed chunks.
    init {
      val result = Array(7) { "" }
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 8
      var pos = -1
      var key = 3
      var secondBlock = false
      while (true) {
        pos++
        result[count++] = decodeString(key, splitChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = data[pos].code
          continue
        }
        if (secondBlock) break
        data = ""
        length = data.length
        chunk = 14
        pos = -1
        key = 20
        secondBlock = true
      }
      keys = result
    }

    /**
     * A one-character chunk is XORed with 0x78; longer chunks are returned as they are.
     */
    private fun splitChars(s: String): CharArray {
      val result = s.toCharArray()

      if (result.size < 2) {
        result[0] = (result[0].code xor 0x78).toChar()
      }

      return result
    }

    /**
     * Each character is XORed with i XOR a mask picked by position mod 7; for example, position 7
     * wraps to 0 and uses 23.
     */
    private fun decodeString(i: Int, v: CharArray): String {
      val l = v.size

      for (j in 0 until l) {
        val c = v[j]
        val mask = when (j % 7) {
          0 -> 23
          1 -> 95
          2 -> 80
          3 -> 32
          4 -> 83
          5 -> 70
          else -> 120
        }

        v[j] = (c.code xor (i xor mask)).toChar()
      }

      return String(v).intern()
    }
  }
}
