/*
 * Gives a ToolboxActionBase a one-argument callback that asks it to uninstall a fixed context, in
 * the same callback shape as the install actions. The companion object decodes one string constant
 * with the position-based XOR routine.
 */
package com.jetbrains.toolbox

internal class UninstallAction(private val context: Context) :
    Function1<ToolboxActionBase, Unit> {
    override fun invoke(action: ToolboxActionBase) {
        // The context is captured at construction, so every call uninstalls that same context.
        action.uninstall(context)
    }

    companion object {
        private val text: String = decodeString(120, toXorChars(""))

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7b).toChar()
            }
            return chars
        }

        // Decodes an encoded string constant with a rotating key.
        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 62
                    2 -> 56
                    3 -> 81
                    4 -> 96
                    5 -> 38
                    else -> 123
                }
                // The key is combined with the mask first, so each position uses one fixed value,
                // and running the routine twice returns the input.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
