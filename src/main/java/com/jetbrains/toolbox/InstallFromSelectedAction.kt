/*
 * Gives a ToolboxActionBase a one-argument callback that installs from the stored context into the
 * entry's selected reference. The companion object holds one string constant, built with the same
 * position-based XOR routine that the other actions use.
 */
package com.jetbrains.toolbox

internal class InstallFromSelectedAction(
    private val installed: Context,
    private val entry: ItemEntry
) : Function1<ToolboxActionBase, Unit> {

    override fun invoke(action: ToolboxActionBase) {
        // selectedRef is read when invoke runs, not when the action is created, so it reflects the
        // selection at call time.
        action.installFrom(installed, entry.selectedRef)
    }

    companion object {
        /**
         * This constant is computed once, when the class is initialised.
         */
        private val text: String = decodeString(4, toXorChars(""))

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        // Decodes an encoded string constant with a rotating key.
        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 40
                    1 -> 114
                    2 -> 121
                    3 -> 2
                    4 -> 90
                    5 -> 26
                    else -> 23
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
