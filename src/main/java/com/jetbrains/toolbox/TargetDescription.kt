/*
 * A value type that pairs a target with its description. Equality and hashing use both fields, and
 * toString joins them with text from a table unpacked once at class load.
 */
package com.jetbrains.toolbox

class TargetDescription(val target: String, val description: String) {
   override fun toString(): String {
      // The output is built from entries 3 and 0 of the table, so unpacking must yield at least
      // four strings.
      return strings[3] + this.target + strings[0] + this.description + ""
   }

   override fun hashCode(): Int {
      // Both fields are combined with multiplier 31, matching equals; a target hash of 1 and a
      // description hash of 2 give 33.
      return this.target.hashCode() * 31 + this.description.hashCode()
   }

   /**
    * Equal only to another TargetDescription whose target and description both match; the same
    * reference matches at once.
    */
   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      } else {
         if (other is TargetDescription) {
            if (this.target != other.target) {
               return false
            }

            if (this.description != other.description) {
               return false
            }
         } else {
            return false
         }

         return true
      }
   }

   companion object {
      // Strings are stored encoded and unpacked once when the class loads.
      private val strings: Array<String> = ArrayList<String>().also {
         unpack("", 14, 57, it)
         unpack("", 11, 109, it)
      }.toTypedArray()

      /**
       * Uses the same length-prefixed segment layout as the verifier's unpack, with its own keys.
       */
      private fun unpack(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
         var length = firstLength
         var start = 0
         while (true) {
            out.add(decode(key, mask(data.substring(start, start + length))))
            start += length
            if (start >= data.length) {
               return
            }
            length = data[start].code
            start++
         }
      }

      /**
       * Only a one-char segment is changed, xoring its char with 0x12.
       */
      private fun mask(s: String): CharArray {
         val chars = s.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x12).toChar()
         }
         return chars
      }

      /**
       * Works like the verifier's decode but with a different salt table, whose seventh slot is
       * 18.
       */
      private fun decode(key: Int, chars: CharArray): String {
         for (i in chars.indices) {
            val salt = when (i % 7) {
               0 -> 80
               1 -> 83
               2 -> 66
               3 -> 9
               4 -> 44
               5 -> 33
               else -> 18
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
         }
         return String(chars).intern()
      }
   }
}
