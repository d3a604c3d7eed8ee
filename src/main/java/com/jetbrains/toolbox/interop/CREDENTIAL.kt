/*
 * Lays out a Windows credential in native memory for JNA, which orders the fields by the field
 * order annotation, so that list must match the native declaration.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinBase.FILETIME
import kotlin.jvm.JvmField

/**
 * A Windows credential (`CREDENTIALW` of wincred.h), as [CredAdvapi32.CredWrite] takes it.
 */
@Structure.FieldOrder(
  "Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob", "Persist",
  "AttributeCount", "Attributes", "TargetAlias", "UserName"
)
class CREDENTIAL : Structure() {
  @JvmField var Flags: Int = 0
  @JvmField var Type: Int = 0
  @JvmField var TargetName: WString? = null
  @JvmField var Comment: WString? = null
  @JvmField var LastWritten: FILETIME = FILETIME()
  /**
   * The byte count of the memory at CredentialBlob.
   */
  @JvmField var CredentialBlobSize: Int = 0
  @JvmField var CredentialBlob: Pointer? = null
  @JvmField var Persist: Int = 0
  @JvmField var AttributeCount: Int = 0
  @JvmField var Attributes: Pointer? = null
  @JvmField var TargetAlias: WString? = null
  @JvmField var UserName: WString? = null
}
