/*
 * Collects the instances that the native enumerateVisualStudio2017PlusInstances call reports
 * through its callback, and returns them as a list, or an empty list if the call throws.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

object VisualStudio2017 {
    /**
     * Decoded once when the object initializes, so the failure path below reuses the message
     * instead of rebuilding it.
     */
    private val errorMessage: String = decode(33, toChars(""))

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        var instances: List<VisualStudio2017Instance>
        try {
            val found: MutableList<VisualStudio2017Instance> = ArrayList()
            NativeInteropWin32.INSTANCE.enumerateVisualStudio2017PlusInstances(object : NativeInteropWin32.VisualStudio2017InstanceCallback {
                override fun invoke(instanceId: String, displayName: String, version: String, installPath: String) {
                    // Each callback invocation adds one instance built from its four arguments, in
                    // the order the native side reports them.
                    found.add(VisualStudio2017Instance(instanceId, displayName, version, installPath))
                }
            })
            instances = found
        } catch (e: Throwable) {
            Logger.info(e, errorMessage)
            instances = emptyList()
        }

        return instances
    }

    // Restores the obfuscated string constants of this class.
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 35
                1 -> 1
                2 -> 28
                3 -> 16
                4 -> 119
                5 -> 77
                else -> 84
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
