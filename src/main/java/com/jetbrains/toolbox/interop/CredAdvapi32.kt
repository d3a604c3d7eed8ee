/*
 * Loads a Windows stdcall library under Unicode options and exposes credential read, write, delete
 * and free calls. The library name passed to the load call is first run through the private
 * decoder in the companion.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface CredAdvapi32 : StdCallLibrary {

  fun CredRead(
    targetName: String,
    type: Int,
    flags: Int,
    pcredential: PCREDENTIAL
  ): Boolean

  fun CredWrite(
    credential: CREDENTIAL,
    flags: Int
  ): Boolean

  fun CredDelete(
    targetName: String,
    type: Int,
    flags: Int
  ): Boolean

  fun CredFree(credential: Pointer)

  companion object {
    // The decoder runs once, when the companion object is initialised.
    val INSTANCE: CredAdvapi32 = Native.load(decode(""), CredAdvapi32::class.java,
        W32APIOptions.UNICODE_OPTIONS)

    // Decodes an obfuscated string literal.
    private fun decode(encoded: String): String {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x59).toChar()
      }
      // Each char is XORed with 111 xor a mask picked by index mod 7; for example, index 8 gives 8
      // % 7 = 1, so the mask is 43 and the char is XORed with 68.
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 55
          1 -> 43
          2 -> 102
          3 -> 5
          4 -> 19
          5 -> 34
          else -> 89
        }
        chars[index] = (chars[index].code xor (111 xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
