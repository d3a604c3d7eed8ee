package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * The calls of the macOS Security framework (generic passwords of the keychain) and of Core Foundation that
 * [com.jetbrains.toolbox.keychain.MacosKeychainBackend] makes. Statuses are `OSStatus` values, 0 on success.
 */
interface MacOsKeychainLibrary : Library {

  fun SecKeychainFindGenericPassword(
    keychainOrArray: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: IntArray?,
    passwordData: PointerByReference?,
    itemRef: PointerByReference?
  ): Int

  fun SecKeychainAddGenericPassword(
    keychain: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: Int,
    passwordData: ByteArray?,
    itemRef: Pointer? = null
  ): Int

  fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)

  /** [attrList] is a `SecKeychainAttributeList` structure, or null. */
  fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int

  fun SecKeychainItemDelete(itemRef: Pointer): Int

  fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer?

  fun CFStringGetLength(theString: Pointer): Long

  fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char

  fun CFRelease(cf: Pointer)
}
