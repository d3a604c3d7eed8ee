/*
 * Bridges to the Objective-C runtime by resolving classes, registering selectors and sending
 * messages through one loaded native binding. The init block builds an index-addressed string
 * table from two packed tables. It then uses fixed entries of that table as the library name and
 * as a load-option key and value, so the order and contents of both tables must stay aligned with
 * those indexes.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import kotlin.jvm.JvmStatic

object Foundation {
    private val foundation: NativeInteropFoundationMac
    private val strings: Array<String>

    init {
        val decoded = ArrayList<String>()
        // The second table's entries are appended after the first's, so moving either call shifts
        // every later index.
        decodeTable("", ' ', 82, decoded)
        decodeTable("", '\u0004', 42, decoded)
        strings = decoded.toTypedArray()
        foundation = Native.load(
                strings[1], NativeInteropFoundationMac::class.java, mapOf(strings[7] to strings[12]))
    }

    @JvmStatic
    fun getClass(name: String): ID {
        return foundation.objc_getClass(name)
    }

    @JvmStatic
    fun invoke(obj: ID, method: String, vararg args: Any): ID {
        // Registers the selector on every call before sending, so callers that repeat a method can
        // reuse `createSelector` and the `Pointer` overload instead.
        return invoke(obj, createSelector(method), *args)
    }

    @JvmStatic
    fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
        return foundation.objc_msgSend(obj, method, *args)
    }

    @JvmStatic
    fun createSelector(sel: String): Pointer {
        return foundation.sel_registerName(sel)
    }

    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long = foundation.CFStringConvertEncodingToNSStringEncoding(
            cfEncoding) and 0xffffffffffL

    @JvmStatic
    fun nsString(str: String): ID = NSString.create(str)

    // Splits a length-prefixed table of obfuscated strings and decodes each entry.
    private fun decodeTable(table: String, firstLength: Char, key: Int, into: MutableList<String>) {
        var length = firstLength.code
        // Starts at -1 because the increment at the top of the loop skips the length char, and the
        // first entry has none.
        var index = -1
        while (true) {
            index++
            into.add(decode(key, table.substring(index, index + length)))
            index += length
            if (index >= table.length) {
                break
            }
            length = table[index].code
        }
    }

    // Decodes an obfuscated string literal.
    private fun decode(key: Int, encoded: String): String {
        val chars = encoded.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6b).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 12
                1 -> 76
                2 -> 101
                3 -> 55
                4 -> 81
                5 -> 55
                else -> 107
            }
            // The mask cycles with index mod 7, and each mask is combined with the caller's key.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
