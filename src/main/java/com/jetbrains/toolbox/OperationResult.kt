/*
 * Holds a mutable success flag with value-based equality, so two results are equal exactly when
 * their flags match. toString puts a fixed prefix before the flag, and that prefix is decoded once
 * when the class loads.
 */
package com.jetbrains.toolbox

@Suppress("KDocMissingDocumentation")
class OperationResult(var successful: Boolean = false) {
    override fun toString() = "$textPrefix$successful"
    /**
     * The hash depends only on the flag, just as equals does.
     */
    override fun hashCode() = if (successful) 1 else 0

    override fun equals(other: Any?) = this === other || (other is OperationResult && successful == other.successful)

    companion object {
        // Stored encoded, decoded when the class is loaded
        private val textPrefix = decode(96, toChars(""))

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character string is first xored with 0x3f.
                chars[0] = (chars[0].toInt() xor 0x3f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 102
                    1 -> 93
                    2 -> 96
                    3 -> 16
                    4 -> 120
                    5 -> 51
                    else -> 63
                }
                // Each character is xored with key xor a mask that repeats every 7 positions.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
