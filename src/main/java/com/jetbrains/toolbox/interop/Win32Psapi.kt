package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * The process status API of Windows (psapi.dll).
 */
interface Win32Psapi : StdCallLibrary {

  /** Fills [processIds] with the ids of the running processes; [bytesReturned] gets how many bytes it used. */
  fun EnumProcesses(processIds: IntArray, size: Int, bytesReturned: IntArray): Boolean

  companion object {
    /** The library, or null where it cannot be loaded. */
    val INSTANCE: Win32Psapi? = runCatching {
      Native.load("psapi", Win32Psapi::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }.getOrNull()
  }
}
