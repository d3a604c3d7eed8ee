package com.jetbrains.toolbox

import java.time.Instant

/**
 * Scans the tracked projects and, for each one whose name is in [lastSeen] with an
 * instant earlier than the project's last modification, sets an option to false in the store.
 *
 * @property tasks     The tracked [Project] entries.
 * @property lastSeen  A map from project name to an [Instant]; a `null` value counts as [Instant.MAX].
 */
internal class ExpiredItemChecker(private val tasks: List<Project>, private val lastSeen: Map<String, Instant>) : (SettingsStore2) -> Unit {
    override fun invoke(store: SettingsStore2) {
        checkExpired(store)
    }

    fun checkExpired(store: SettingsStore2) {
        for (item in tasks) {
            val name = item.name
            if (lastSeen.containsKey(name)) {
                val prev = lastSeen[name] ?: Instant.MAX
                if (prev < item.lastModified) {
                    store.setOption(name, keys[0], false)
                }
            }
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val keys: Array<String> = arrayOfNulls<String>(2).also {
            unpack("", 3, 6, it, 0)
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
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        // Reverses the position-dependent XOR applied to the stored string constants.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 121
                    1 -> 102
                    2 -> 1
                    3 -> 99
                    4 -> 93
                    5 -> 119
                    else -> 113
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
