package com.jetbrains.toolbox.interop

/**
 * Makes Foundation strings (`NSString`) of Kotlin strings.
 */
object NSString {
  // kCFStringEncodingUTF16LE
  private const val UTF16_LE = 0x14000100L

  /** A new NSString with the text of [text]. */
  fun create(text: String): ID {
    if (text.isEmpty()) return Foundation.invoke(Foundation.getClass("NSString"), "string")
    val bytes = text.toByteArray(Charsets.UTF_16LE)
    val string = Foundation.invoke(Foundation.getClass("NSString"), "alloc")
    return Foundation.invoke(string, "initWithBytes:length:encoding:", bytes, bytes.size.toLong(), Foundation.convertCFEncodingToNS(UTF16_LE))
  }
}
