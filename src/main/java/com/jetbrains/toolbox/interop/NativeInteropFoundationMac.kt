package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * The Objective-C runtime and Core Foundation calls of macOS that [Foundation] makes.
 */
interface NativeInteropFoundationMac : Library {

  fun objc_getClass(className: String): ID

  fun objc_msgSend(receiver: ID, selector: Pointer, vararg args: Any): ID

  fun sel_registerName(selectorName: String): Pointer

  fun CFStringConvertEncodingToNSStringEncoding(cfEncoding: Long): Long
}
