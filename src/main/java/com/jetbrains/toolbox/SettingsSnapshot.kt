/*
 * Captures a fixed set of platform facts when the object is built and stores them under labels
 * from a decoded string table. The facts are the platform tag and executable, the first three
 * parts of the user home path, the home path itself, the user data directory and the libc version.
 * filterKeys passes this map to PropertyValidator along with an app's mirrors, and logEntries
 * writes every pair to the debug log.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class SettingsSnapshot {
  /**
   * getOrNull turns missing home path parts into empty strings, so a home path with fewer than
   * three parts still builds the map. getUserHomePath is called once per use, four times in all.
   */
  private val values: Map<String, Comparable<*>> = mapOf(
    strings[5] to PlatformInfo2.platformTag,
    strings[2] to PlatformInfo2.platformExecutable,
    strings[0] to (PlatformInfo2.getUserHomePath().parts.getOrNull(0) ?: ""),
    strings[8] to (PlatformInfo2.getUserHomePath().parts.getOrNull(1) ?: ""),
    strings[3] to (PlatformInfo2.getUserHomePath().parts.getOrNull(2) ?: ""),
    strings[4] to PlatformInfo2.getUserHomePath(),
    strings[6] to PlatformInfo2.userDataDir,
    strings[1] to PlatformInfo2.getLibcVersion()
  )

  fun filterKeys(app: App): List<String> {
    // Builds a new validator on each call over the same map. What the returned list contains is
    // decided by PropertyValidator.validate.
    return PropertyValidator(values).validate(app.mirrors)
  }

  fun logEntries() {
    for ((key, value) in values) {
      // Each line is written as the key, then a separator taken from the table, then the value's
      // string form.
      Logger.debug(key + strings[7] + value)
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Decodes the class's string table from its two encoded segments.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // Has ten slots, filled from two segments. Each segment has its own starting piece length
      // and key.
      val table = arrayOfNulls<String>(10)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 16
      var key = 18
      var index = -1
      var lastSegment = false
      while (true) {
        index++
        table[count++] = decode(key, toChars(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          // The character after each piece gives the next piece's length, and the loop-top
          // increment steps past that character.
          chunk = data[index].code
          continue
        }
        if (lastSegment) {
          break
        }
        lastSegment = true
        data = ""
        length = data.length
        chunk = 16
        key = 103
        index = -1
      }
      return table as Array<String>
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      // A one-character piece gets an extra fixed XOR first.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask is chosen by position % 7 and combined with the segment key through XOR.
        val mask = when (index % 7) {
          0 -> 74
          1 -> 35
          2 -> 5
          3 -> 58
          4 -> 47
          5 -> 76
          else -> 77
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
