package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * The user environment API of Windows (userenv.dll).
 */
interface Win32Userenv : StdCallLibrary {

  /** Builds the environment of the user of [token] into [environment]; [inherit] adds this process's variables. */
  fun CreateEnvironmentBlock(environment: PointerByReference, token: WinNT.HANDLE?, inherit: Boolean): Boolean

  /** Frees a block made by [CreateEnvironmentBlock]. */
  fun DestroyEnvironmentBlock(environment: Pointer?): Boolean

  companion object {
    val INSTANCE: Win32Userenv = Native.load("userenv", Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)
  }
}
