/*
 * Inserts the context's id and channel into a SettingsStore2 at the index fixed at construction.
 * invoke only forwards to insert, so an instance can serve as a callback on the store.
 */
package com.jetbrains.toolbox

internal class LaunchAction(
    val context: Context,
    val index: Int,
) : (SettingsStore2) -> Unit {

    private companion object {
        private val text: String = decode(120, mask(""))

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 82
                    1 -> 35
                    2 -> 95
                    3 -> 44
                    4 -> 120
                    5 -> 87
                    else -> 97
                }
                // decode XORs each character with key xor a value chosen by position modulo 7, so
                // the values repeat every seven characters, and it interns the result.
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    public override fun invoke(p1: SettingsStore2) {
        insert(p1)
    }

    public fun insert(store: SettingsStore2) {
        store.insertAt(context.id, context.channel, index)
    }
}
