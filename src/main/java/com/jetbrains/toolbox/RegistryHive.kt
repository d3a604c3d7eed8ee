package com.jetbrains.toolbox

import com.sun.jna.platform.win32.WinReg

/**
 * A root of the Windows registry.
 */
enum class RegistryHive(val hkey: WinReg.HKEY) {
    HKCU(WinReg.HKEY_CURRENT_USER),
    HKLM(WinReg.HKEY_LOCAL_MACHINE)
}
