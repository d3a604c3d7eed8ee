/*
 * Forwards a stored pair of contexts to a ToolboxActionBase, which installs from the first into
 * the second. InstallRequestHandler builds it with the newly installed context first and the
 * previous one second, then passes it to forEachPlugin.
 */
package com.jetbrains.toolbox

internal class InstallPairAction(private val from: Context, private val to: Context) : Function1<ToolboxActionBase, Unit> {
    override fun invoke(action: ToolboxActionBase) {
        // The argument order, from then to, matches the constructor's parameter order.
        action.installFrom(from, to)
    }

    companion object {
        private val text: String = decodeString(44, toXorChars(""))

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        // Decodes an encoded string constant with a rotating key.
        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 34
                    1 -> 77
                    2 -> 107
                    3 -> 86
                    4 -> 116
                    5 -> 54
                    else -> 79
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
