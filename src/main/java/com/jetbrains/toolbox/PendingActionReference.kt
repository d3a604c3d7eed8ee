/*
 * Packages a bound call to a TaskRunner's submit as a one-argument function object that also
 * carries reflection data: owner class, name and signature. Calling it forwards the action to the
 * receiver's submit. The name and signature strings come from a companion table decoded once when
 * the class loads.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** A reference to [TaskRunner.submit]. */
internal class PendingActionReference(receiver: TaskRunner) :
    FunctionReference(1, receiver),
    Function1<() -> Unit, Any?>

{

    /**
     * The owner is the TaskRunner class, matching the type that invokeAction casts the receiver
     * to.
     */
    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(TaskRunner::class.java)
    override val name: String
        get() = messages[1]
    override fun getSignature(): String = messages[2]

    /**
     * Returns Unit, which satisfies the Any? result that Function1 requires.
     */
    override operator fun invoke(action: () -> Unit) {
        this.invokeAction(action)
    }

    /** Hands [action] to the [TaskRunner] to run. */
    fun invokeAction(action: () -> Unit) {
        (this.receiver as TaskRunner).submit(action)
    }


    companion object {

        private val messages = init()

        @Suppress("UNCHECKED_CAST")
        private fun init(): Array<String> {
            val result = arrayOfNulls<String>(3)
            // A single packed part, with first length 2 and key 120, fills the three slots from
            // index 0.
            unpack("", 2, 120, result, 0)
            return result as Array<String>
        }

        // Каждая запись: длина в символе перед ней (кроме первой), затем данные.
        private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                out[index++] = decode(key, data.substring(position, position + length).toCharArray())
                position += length
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
                position++
            }
        }

        private fun decode(key: Int, chars: CharArray): String {
            // A one-character record gets an extra xor before the seven-step mask cycle is
            // applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            for (i in chars.indices) {
                val mask: Int
                when (i % 7) {
                    0 -> mask = 18
                    1 -> mask = 63
                    2 -> mask = 100
                    3 -> mask = 28
                    4 -> mask = 81
                    5 -> mask = 110
                    else -> mask = 12
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
