/*
 * Binds a Context and an ItemEntry so that, given any ToolboxActionBase, it calls installFrom on
 * that action with the context and the entry's selected ref. invoke only forwards to dispatch.
 */
package com.jetbrains.toolbox

internal class TaskApplier(
    private val context: Context,
    private val entry: ItemEntry,
) : (ToolboxActionBase) -> Unit {

    private companion object {
        private val text: String = decode(89, mask(""))

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // mask changes only a one-character input and leaves longer ones for decode, which
            // XORs each character with key xor a value chosen by position modulo 7.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 34
                    1 -> 26
                    2 -> 125
                    3 -> 64
                    4 -> 6
                    5 -> 28
                    else -> 67
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(action: ToolboxActionBase) {
        dispatch(action)
    }

    fun dispatch(action: ToolboxActionBase) {
        action.installFrom(context, entry.selectedRef)
    }
}
