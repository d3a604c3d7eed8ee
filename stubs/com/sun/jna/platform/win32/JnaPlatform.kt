// Stand-ins for the obfuscated JNA-platform helpers in `com.sun.jna.platform.win32`: rw = Advapi32Util,
// ry = Kernel32Util, rA = Shell32Util, rz = KnownFolders. jna-platform 5.18.1 does the work.
package com.sun.jna.platform.win32

import com.sun.jna.platform.win32.WinNT.HANDLEByReference
import com.sun.jna.platform.win32.WinReg.HKEY

/** `Advapi32Util`, the registry calls. */
object rw {
    /** `registryGetValue`: the value [name] of [key] under [root], null when missing. */
    fun a(root: HKEY, key: String, name: String): Any? = Advapi32Util.registryGetValue(root, key, name)

    /** `registryCloseKey` */
    fun b(key: HKEY) = Advapi32Util.registryCloseKey(key)

    /** `registryCreateKey`, with [samDesiredExtra] access bits (the 32/64-bit view). */
    fun a(root: HKEY, key: String, samDesiredExtra: Int): Boolean = Advapi32Util.registryCreateKey(root, key, samDesiredExtra)

    /** `registrySetStringValue`, with [samDesiredExtra] access bits (the 32/64-bit view). */
    fun a(root: HKEY, key: String, name: String, value: String, samDesiredExtra: Int) =
        Advapi32Util.registrySetStringValue(root, key, name, value, samDesiredExtra)

    /** `registryDeleteKey` */
    fun a(root: HKEY, key: String) = Advapi32Util.registryDeleteKey(root, key)

    /** `registryDeleteValue` */
    fun c(root: HKEY, key: String, name: String) = Advapi32Util.registryDeleteValue(root, key, name)

    /** `registryGetKeys`: the names of the subkeys of [key]. */
    fun b(root: HKEY, key: String, samDesiredExtra: Int): Array<String> = Advapi32Util.registryGetKeys(root, key, samDesiredExtra)

    /** `registryGetValues`: the values of [key] by name. */
    fun c(root: HKEY, key: String, samDesiredExtra: Int): java.util.TreeMap<String, Any> =
        Advapi32Util.registryGetValues(root, key, samDesiredExtra)
}

/** `Kernel32Util` */
object ry {
    /** `closeHandleRef` */
    fun a(handle: HANDLEByReference) = Kernel32Util.closeHandleRef(handle)
}

/** `Shell32Util` */
object rA {
    /** `getKnownFolderPath`; throws [Win32Exception] when Windows has no such folder. */
    fun a(folder: Guid.GUID) = Shell32Util.getKnownFolderPath(folder)
}

/** `KnownFolders`, the folders the code asks for. */
object rz {
    /** `FOLDERID_Programs`, the start menu programs folder */
    val o: Guid.GUID = KnownFolders.FOLDERID_Programs

    /** `FOLDERID_RoamingAppData` */
    val E: Guid.GUID = KnownFolders.FOLDERID_RoamingAppData

    /** `FOLDERID_LocalAppData` */
    val F: Guid.GUID = KnownFolders.FOLDERID_LocalAppData
}
