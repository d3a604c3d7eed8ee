package com.jetbrains.toolbox

/**
 * Handles action trigger requests: a trigger equal to the known action makes the owner
 * send its empty state.
 *
 * @property owner The [CommandDispatcher] instance that owns the state to send.
 */
internal class ActionTriggerListener(private val owner: CommandDispatcher) : (String) -> Unit {
    override fun invoke(trigger: String) {
        onAction(trigger)
    }

    fun onAction(trigger: String) {
        if (trigger == keys[0]) {
            owner.sendEmptyState()
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val keys: Array<String> = arrayOfNulls<String>(2).also {
            unpack("", 86, 7, it, 0)
        } as Array<String>

        // Splits a packed string of length-prefixed chunks into [target]; returns the next free index.
        private fun unpack(packed: String, key: Int, firstLength: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                target[count++] = decode(key, toKeyChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) return count
                chunkLength = packed[pos].code
            }
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        // Reverses the position-dependent XOR applied to the stored string constants.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 116
                    1 -> 92
                    2 -> 23
                    3 -> 56
                    4 -> 32
                    5 -> 68
                    else -> 5
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
