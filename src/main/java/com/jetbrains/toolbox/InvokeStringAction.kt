/*
 * Callback that ignores its String argument and passes a new createObject() result to
 * dispatcher.storeSetting under the first entry of a companion string table. The table is built
 * once, when the companion is first initialized, by slicing a source string into length-prefixed
 * pieces and transforming each piece with the private prepare and decode helpers.
 */
package com.jetbrains.toolbox

internal class InvokeStringAction(private val dispatcher: CommandDispatcher) : (String) -> Unit {
    override fun invoke(p1: String) {
        applyTo(p1)
    }

    /**
     * The value parameter is never read; only strings[0] is used of the three entries.
     */
    fun applyTo(value: String) {
        dispatcher.storeSetting(strings[0], createObject())
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table.
        init {
            @Suppress("UNCHECKED_CAST")
            val decoded = arrayOfNulls<String>(3) as Array<String>
            var index = 0
            val source = ""
            val length = source.length
            var chunk = 0x13
            var pos = -1
            // Each pass skips one char, takes the next chunk chars as an entry, then reads the
            // following char as the length of the next slice; the first length is 0x13, and the
            // loop ends once pos reaches the end of source.
            while (true) {
                pos++
                decoded[index++] = decode(42, prepare(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = source[pos].code
            }
            strings = decoded
        }

        /**
         * Only one-char slices get the extra XOR with 0x6b; longer slices pass through unchanged.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with seed xor a key chosen by position mod 7, so the key pattern
         * repeats every seven chars; intern() makes equal entries share one instance.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val key = when (pos % 7) {
                    0 -> 43
                    1 -> 94
                    2 -> 91
                    3 -> 124
                    4 -> 59
                    5 -> 117
                    else -> 107
                }
                chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
