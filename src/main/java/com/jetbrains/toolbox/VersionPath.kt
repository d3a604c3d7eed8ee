/*
 * Splits a version string into parts with a delimiter regex and orders versions part by part. The
 * regex is taken from a string table that the companion decodes once when the class loads. Parts
 * are compared pairwise until one differs, and when one list is a prefix of the other, the longer
 * one sorts later. Equality and hashing use the raw string rather than the parsed parts.
 */
package com.jetbrains.toolbox

class VersionPath(asString: String) : Comparable<VersionPath> {
  private val value: String = asString

  companion object {

    private val strings = decodeStrings()
    private val delimiter: Regex = Regex(strings[2])

    /**
     * Built after delimiter is assigned, because constructing any instance parses its string
     * through delimiter.
     */
    val empty = VersionPath("")

    // The class strings are stored encoded and are decoded once when the class is loaded.
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(4)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 66
      var position = -1
      var key = 57
      var secondBlock = false
      while (true) {
        position++
        decoded[count++] = decode(key, toChars(packed.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        if (secondBlock) break
        secondBlock = true
        packed = ""
        packedLength = packed.length
        chunkLength = 16
        position = -1
        key = 121
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x19).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 21
          1 -> 79
          2 -> 92
          3 -> 76
          4 -> 3
          5 -> 91
          else -> 25
        }
        // XOR with the key combined with an index-dependent mask; applying the same step twice
        // restores the original character.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Parsed eagerly at construction; value is declared above so it is already set when this runs.
   */
  val parts = parseParts(value)

  val head: String get() = value.split(*charArrayOf()).first()

  override fun compareTo(other: VersionPath): Int {
    for ((a, b) in parts.zip(other.parts)) {
      val compare = a.compareTo(b)
      if (compare != 0) return compare
    }
    // Example: parts [1, 2] against [1, 2, 3] tie on both zipped pairs, so 2 - 3 = -1 and the
    // shorter sorts first.
    return parts.size - other.parts.size
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as VersionPath
    return value == other.value
  }

  override fun hashCode(): Int = value.hashCode()

  override fun toString() = value

  private fun parseParts(s: String): List<SettingValue> {
    return delimiter
      .split(s)
      .map { part -> SettingValue.parse(part) }
  }
}
