package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.W32APIOptions

/**
 * The program's own native helper library for Windows: shell links, Explorer, windows of processes, the session,
 * and the Visual Studio setup configuration.
 */
interface NativeInteropWin32 : Library {

  /** Writes the shell link [path] pointing at [target], with [description]. */
  fun createLnkFile(path: WString, target: WString, description: WString): Boolean

  /** Reads the shell link at [path]; the result is freed with [freeLnkInfo]. */
  fun readLnkFile(path: WString): LnkInfo

  fun freeLnkInfo(info: LnkInfo)

  /** Opens an Explorer window with [path] selected. */
  fun openExplorerAndSelect(path: WString): Boolean

  fun processHasAtLeastOneVisibleWindow(processId: Long): Boolean

  /** Whether the session is a full one: not locked down, not remote. */
  fun isUnrestrictedConnection(): Boolean

  /** Calls [callback] with each installed Visual Studio instance (2017 and later). */
  fun enumerateVisualStudio2017PlusInstances(callback: VisualStudio2017InstanceCallback)

  /** Receives one Visual Studio instance. */
  interface VisualStudio2017InstanceCallback : Callback {
    fun invoke(instanceId: String, displayName: String, version: String, installPath: String)
  }

  /** What a shell link points at. */
  @Structure.FieldOrder("target", "description")
  class LnkInfo : Structure() {
    @JvmField var target: WString? = null
    @JvmField var description: WString? = null
  }

  companion object {
    val INSTANCE: NativeInteropWin32 =
      Native.load("NativeInteropWin32", NativeInteropWin32::class.java, W32APIOptions.UNICODE_OPTIONS)
  }
}
