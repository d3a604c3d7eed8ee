/*
 * Stores and reads generic passwords in the macOS keychain by calling the Security framework
 * through JNA. Each instance loads the library once; if loading fails, a fallback whose calls
 * return -4 is used, so reads yield null and writes store nothing. Service and account names are
 * passed as byte arrays with explicit lengths. A write first looks up an existing item, then adds
 * a new one, modifies it or, for an empty password, deletes it. Library and message names come
 * from a string table decoded once in the companion object.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

class MacosKeychainBackend : SecretStore {

  // Builds a description of a failed Security framework status; the status itself is returned unchanged.
  private fun reportError(context: String, status: Int): Int {
    // Statuses 0 and -25300 return at once, without asking the framework for a message.
    if (status == 0 || status == -25300) return status
    val errorStringPointer = library.SecCopyErrorMessageString(status, null)
    val description = StringBuilder(context).append(strings[16])
    // With no message string, as under FallbackLibrary, only the numeric status is appended.
    if (errorStringPointer == null) {
      description.append(status)
      return status
    }
    // The message is a CFString. It is copied one UTF-16 unit at a time up to its reported length,
    // then released, because a Copy call returns an owned reference.
    val length = library.CFStringGetLength(errorStringPointer).toInt()
    val chars = CharArray(length)
    for (index in 0 until length) {
      chars[index] = library.CFStringGetCharacterAtIndex(errorStringPointer, index.toLong())
    }
    library.CFRelease(errorStringPointer)
    description.append(chars).append(strings[15]).append(status).append(')')
    return status
  }

  override val enabled: Boolean
    get() = PlatformInfo2.isMac
  /**
   * If loading throws, a warning is logged and FallbackLibrary takes over, so callers never see
   * the load failure.
   */
  private val library: MacOsKeychainLibrary = try {
    Native.load(strings[3], MacOsKeychainLibrary::class.java)
  } catch (e: Throwable) {
    Logger.warn(e, strings[7])
    FallbackLibrary()
  }

  override fun getSecret(serviceName: String, accountName: String): String? {
    val accountNameArr = accountName.toByteArray()
    val accountNameArrLen = accountNameArr.size
    val passwordLengthArr = IntArray(1)
    val passwordData = PointerByReference()
    val itemRef = PointerByReference()
    val serviceNameArr = serviceName.toByteArray()
    val serviceNameArrLen = serviceNameArr.size

    val errorCode = reportError(strings[5],
      library.SecKeychainFindGenericPassword(
          null,
          serviceNameArrLen,
          serviceNameArr,
          accountNameArrLen,
          accountNameArr,
          passwordLengthArr, passwordData, itemRef))
    // Statuses -128 and -25293 yield null. Any other failing status, such as -4 from
    // FallbackLibrary, also ends in null on the next line, because passwordData stays unset.
    if (errorCode == -128 || errorCode == -25293) {
      return null
    }
    val passwordDataVal = passwordData.value ?: return null
    // The bytes must be copied into the JVM before SecKeychainItemFreeContent releases the native
    // buffer.
    val bytes: ByteArray = passwordDataVal.getByteArray(0, passwordLengthArr[0])
    // Kotlin's String(bytes) decodes as UTF-8, the same charset toByteArray uses when the password
    // is stored.
    val password: String = String(bytes)
    library.SecKeychainItemFreeContent(null, passwordDataVal)
    return password
  }

  override fun putSecret(serviceName: String, accountName: String, password: String) {
    val serviceNameArr = serviceName.toByteArray()
    val accountNameArr = accountName.toByteArray()
    val serviceNameArrLen = serviceNameArr.size
    val accountNameArrLen = accountNameArr.size
    val passwordBytes = password.toByteArray()
    val passwordBytesLen = passwordBytes.size

    // An empty password deletes the stored item instead of saving an empty secret.
    if (password.isEmpty()) {
      val itemRef = PointerByReference()
      // Passing null for the length and data asks for the item reference only, not the password.
      val errorCode = library.SecKeychainFindGenericPassword(
          null,
          serviceNameArrLen,
          serviceNameArr,
          accountNameArrLen,
          accountNameArr,
          null, null, itemRef)
      // No item, or status -67701, means there is nothing to delete, so the call returns without
      // reporting.
      if (errorCode == -25300 || errorCode == -67701) {
        return
      }
      reportError(strings[6], errorCode)
      val itemRefVal = itemRef.value
      // The item is deleted only when a reference came back, and the reference is released after
      // the delete.
      if (itemRefVal != null) {
        reportError(strings[8], library.SecKeychainItemDelete(itemRefVal))
        library.CFRelease(itemRefVal)
      }
      return
    }

    val itemRef = PointerByReference()
    // The lookup status only goes to reportError. Whether an item exists is decided by itemRef
    // alone.
    reportError(strings[17], library.SecKeychainFindGenericPassword(
        null,
        serviceNameArrLen,
        serviceNameArr,
        accountNameArrLen,
        accountNameArr,
        null, null, itemRef))
    var existingItem: Pointer? = itemRef.value
    // With no existing item a new one is added. Under FallbackLibrary both the lookup and the add
    // return -4, so nothing is stored.
    if (existingItem == null) {
      reportError(strings[11], library.SecKeychainAddGenericPassword(
          null,
          serviceNameArrLen, serviceNameArr,
          accountNameArrLen, accountNameArr,
          passwordBytesLen, passwordBytes))
      // Zeroes the byte copy of the password once the add call has used it.
      passwordBytes.fill(0)
      return
    }
    // The modify call gets a one-entry attribute list that carries the account name, together with
    // the new password data.
    val attr = SecKeychainAttribute()
    attr.tag = 0x61636374 /* acct */
    attr.length = accountNameArr.size
    // For an empty account name no memory is allocated, and data stays unset while length is 0.
    if (accountNameArr.isNotEmpty()) {
      val accountNameMemory = Memory(accountNameArr.size.toLong())
      accountNameMemory.write(0, accountNameArr, 0, accountNameArr.size)
      attr.data = accountNameMemory
    }

    val attributes = SecKeychainAttributeList()
    attributes.count = 1
    // write() copies the Kotlin fields into the structure's native memory. This must happen before
    // its pointer is placed in the list.
    attr.write()
    attributes.attr = attr.pointer

    reportError(strings[14], library.SecKeychainItemModifyContent(
        existingItem,
        attributes,
        passwordBytesLen,
        passwordBytes))
    // Releases the item reference that the lookup returned.
    library.CFRelease(existingItem)

    passwordBytes.fill(0)
  }

  // Used when the Security framework cannot be loaded; every call reports a failure status.
  private class FallbackLibrary : MacOsKeychainLibrary {
    override fun SecKeychainFindGenericPassword(
        keychainOrArray: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: IntArray?,
        passwordData: PointerByReference?,
        itemRef: PointerByReference?
    ) = -4

    override fun SecKeychainAddGenericPassword(
        keychain: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: Int,
        passwordData: ByteArray?,
        itemRef: Pointer?
    ) = -4

    override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {
    }

    override fun SecKeychainItemModifyContent(
        itemRef: Pointer,
        attrList: Any?
        , length: Int,
        data: ByteArray?
    ) = -4

    override fun SecKeychainItemDelete(itemRef: Pointer) = -4

    /**
     * Returning null sends reportError down its numeric-only path, so CFStringGetLength is never
     * reached here.
     */
    override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? = null

    override fun CFStringGetLength(theString: Pointer): Long = 0

    override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long) = 0.toChar()

    override fun CFRelease(cf: Pointer) {
    }
  }

  private companion object {
    /**
     * Decoded when the companion is initialised, before any instance reads a name from it.
     */
    private val strings: Array<String> = decodeStrings()

    // The string table is stored encoded in two parts of length-prefixed chunks and decoded once.
    private fun decodeStrings(): Array<String> {
      // The table has 18 fixed slots, and the unchecked cast at the end assumes every slot has
      // been filled.
      val table = arrayOfNulls<String>(18)
      var count = 0
      var encoded = ""
      var key = 33
      var chunkLength = 44
      // Position starts at -1 so that the increment at the top of the loop lands on the first
      // chunk, whose length is given up front. Later increments skip each length character.
      var position = -1
      var secondPart = false
      while (true) {
        position++
        table[count++] = decode(key, prepare(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        // Each later chunk is preceded by one character whose code is its length. When a part runs
        // out, the second part is loaded with its own key and first length, and after that part
        // the loop ends.
        if (position < encoded.length) {
          chunkLength = encoded[position].code
          continue
        }
        if (secondPart) break
        secondPart = true
        encoded = ""
        key = 127
        chunkLength = 2
        position = -1
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // A single-character chunk gets an extra XOR before the common decode step.
        chars[0] = (chars[0].code xor 0x49).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 characters and is combined with the part's key, so equal
        // characters at different positions decode differently.
        val mask = when (index % 7) {
          0 -> 43
          1 -> 30
          2 -> 11
          3 -> 64
          4 -> 61
          5 -> 52
          else -> 73
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Results are interned, so repeated names share one String instance.
      return String(chars).intern()
    }
  }
}
