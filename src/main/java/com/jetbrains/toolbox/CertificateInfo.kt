/*
 * Holds one certificate's six identifying fields as an immutable value, with value-based equality
 * and two views of it: a JSON object and a readable string. The labels for both views come from a
 * companion string table that is built once, when the class is first used. decodeStrings splits
 * encoded segments into pieces, toChars adjusts one-character pieces, and decode unmasks and
 * interns each piece.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

public class CertificateInfo(
  private val id: String,
  private val subject: String,
  private val issuer: String,
  private val validFrom: String,
  private val validTo: String,
  private val sha256fingerprint: String
) {

  /**
   * Pairs each field with its label through createObject. The table indexes are not in field
   * order, so keep each label next to its own field when editing.
   */
  fun toMap(): ObjectNode {
    return createObject(
      strings[17] to id,
      strings[10] to subject,
      strings[1] to issuer,
      strings[16] to validFrom,
      strings[14] to validTo,
      strings[15] to sha256fingerprint
    )
  }

  override fun toString(): String =
    strings[6] + id + strings[3] + subject + strings[0] + issuer + strings[5] + validFrom + strings[12] + validTo + strings[7] + sha256fingerprint + ""

  /**
   * Uses the usual 31-multiplier fold over all six fields in declaration order, which stays
   * consistent with equals because equals compares the same six fields.
   */
  override fun hashCode(): Int {
    return ((((31 * id.hashCode() + subject.hashCode()) * 31 + issuer.hashCode()) * 31 + validFrom.hashCode()) * 31 + validTo.hashCode()) * 31 + sha256fingerprint.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    } else if (other !is CertificateInfo) {
      return false
    } else {
      if (id == other.id && subject == other.subject && issuer == other.issuer && validFrom == other.validFrom && validTo == other.validTo && sha256fingerprint == other.sha256fingerprint) {
        return true
      }
      return false
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Decodes the class's string table from its two encoded segments.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // Each decoded piece fills the next slot, so the total number of pieces in both segments
      // must not exceed eighteen.
      val table = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 9
      var key = 91
      var index = -1
      var lastSegment = false
      while (true) {
        index++
        table[count++] = decode(key, toChars(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          // The character right after a piece holds the next piece's length. The index stays on
          // that length character, and the increment at the top of the loop steps past it.
          chunk = data[index].code
          continue
        }
        // When the first segment runs out, the loop switches once to the second segment, which has
        // its own starting length and key. When the second segment runs out, the loop ends.
        if (lastSegment) {
          break
        }
        lastSegment = true
        data = ""
        length = data.length
        chunk = 9
        key = 23
        index = -1
      }
      return table as Array<String>
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      // A piece of exactly one character gets an extra fixed XOR before the general unmasking.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x20).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles with the character's position. For example, the character at position 9
        // takes the mask for 9 % 7 = 2 and is XORed with key xor that mask. Because XOR undoes
        // itself, applying the same step again gives back the input.
        val mask = when (index % 7) {
          0 -> 46
          1 -> 110
          2 -> 104
          3 -> 67
          4 -> 14
          5 -> 112
          else -> 32
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interning returns the one shared String instance for equal text.
      return String(chars).intern()
    }
  }
}
