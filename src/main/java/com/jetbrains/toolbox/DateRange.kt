/*
 * Holds a start date, an end date and a trial flag as one value. Equality and hashing cover all
 * three fields, so equal ranges match as set members and map keys. Its text form joins the fields
 * with labels that the companion object decodes once.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

/**
 * Date range POJO
 */
class DateRange {
  /**
   * startDate and endDate must be assigned before toString, hashCode or equals is called, because
   * reading an unset lateinit property throws.
   */
  lateinit var startDate: LocalDate
  lateinit var endDate: LocalDate
  var trial: Boolean = false

  override fun toString() = "${labels[1]}$startDate${labels[2]}$endDate${labels[0]}$trial"

  /**
   * Folds the three fields with the multiplier 31, with trial adding 1 or 0, so ranges that are
   * equal also hash alike.
   */
  override fun hashCode(): Int = (startDate.hashCode() * 31 + endDate.hashCode()) * 31 + (if (trial) 1 else 0)
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DateRange) return false
    return startDate == other.startDate && endDate == other.endDate && trial == other.trial
  }

  companion object {
    // The encoded text holds the parts one after another, each part after the first preceded by its length
    private val labels: Array<String> = run {
      val result = arrayOfNulls<String>(3)
      var count = 0
      val encoded = ""
      val length = encoded.length
      var partLength = '\u000C'.toInt()
      var index = -1
      while (true) {
        index++
        result[count++] = decodeString(68, decodeChars(encoded.substring(index, index + partLength)))
        index += partLength
        if (index >= length) break
        partLength = encoded[index].toInt()
      }
      @Suppress("UNCHECKED_CAST")
      result as Array<String>
    }

    private fun decodeChars(value: String): CharArray {
      return value.toCharArray().also {
        if (it.size < 2) {
          // A one-character part is first XORed with 0x5E before decodeString runs.
          it[0] = it[0].toInt().xor(0x5E).toChar()
        }
      }
    }

    private fun decodeString(step: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven characters and is XORed with step, so index 7 reuses the
        // mask of index 0.
        val mask = when (i % 7) {
          0 -> 89
          1 -> 4
          2 -> 71
          3 -> 79
          4 -> 114
          5 -> 121
          else -> 94
        }
        chars[i] = (chars[i].toInt() xor (step xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
