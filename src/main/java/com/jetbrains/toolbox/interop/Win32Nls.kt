/*
 * Binds one Windows stdcall library under Unicode options to read the active ANSI code page. The
 * library name passed to the load call is produced by the private decoder in the companion.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Nls : StdCallLibrary {

  fun GetACP(): Int

  companion object {

    val INSTANCE: Win32Nls =
      Native.load(decode(""), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS) ?: object : Win32Nls {
        override fun GetACP(): Int = 0
      }

    // Decodes an obfuscated string literal.
    private fun decode(encoded: String): String {
      val chars = encoded.toCharArray()
      // Input of a single char is XORed with 4 before the main loop runs.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 4).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 124
          1 -> 40
          2 -> 17
          3 -> 17
          4 -> 125
          5 -> 119
          else -> 4
        }
        // Each char is XORed with 49 xor a mask picked by index mod 7; for example, index 0 uses
        // 124, which gives 77.
        chars[index] = (chars[index].code xor (49 xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
