/*
 * Native attribute record made of a tag, a byte length and a data pointer, laid out in that order.
 * It is built either empty or over existing memory, and passed by reference.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("tag", "length", "data")
class SecKeychainAttribute : Structure, Structure.ByReference {

  @JvmField var tag: Int = 0x0
  @JvmField var length: Int = 0x0
  @JvmField var data: Pointer? = null

  constructor(pointer: Pointer) : super(pointer)
  constructor() : super()
}
