package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * Where [CredAdvapi32.CredRead] puts the address of the [CREDENTIAL] it read; the caller frees it with
 * [CredAdvapi32.CredFree].
 */
@Structure.FieldOrder("credential")
class PCREDENTIAL : Structure() {
  @JvmField var credential: Pointer? = null
}
