/*
 * Adds addresses to a shared mutable set, taking them from named maps of string values. On each
 * call it checks that one entry has a given prefix. It then takes an address from a second entry,
 * or from a third entry when the address starts with another prefix. It cuts that text at a
 * delimiter and adds it unless a pattern matches. The lookup keys, prefixes, delimiters and
 * pattern all come from a companion table that is decoded once in two passes with different keys.
 */
package com.jetbrains.toolbox

/**
 * Extracts host data from a map of string values
 */
private class HostCollector(
    private val hosts: MutableSet<String>
) : Function2<String, Map<String, String>, Unit> {

    override fun invoke(
        name: String,
        values: Map<String, String>
    ) {

        collect(name, values)
    }

    fun collect(
        name: String,
        values: Map<String, String>
    ) {

        // A missing entry becomes false through the elvis operator, so such maps are skipped
        // entirely.
        if (values[ strings[7] ]
                ?.startsWith(strings[5])
                ?: false) {

            // If the address entry is missing, the call returns without adding anything.
            val address = (values[ strings[13] ]
                ?: return).let {

                if (it.startsWith(strings[11])) {
                    // In this branch the text comes from a separate entry, and if that entry is
                    // missing the call also returns early.
                    val host = values[ strings[2] ]
                        ?: return

                    // Only the text before the first delimiter is kept.
                    host.substring(0, host.indexOf(strings[1]))
                }
                else {

                    it.substring(0, it.indexOf(strings[6]))
                }
            }

            // The regex is compiled again on every call, and an address is added only if the
            // pattern matches nowhere in it; the set ignores duplicates.
            if (!Regex(strings[8]).containsMatchIn(address)) {

                hosts
                    .add(
                        address.removeSuffix("")
                    )
            }
        }
    }

    companion object {
        // Obfuscated string table, decoded in two passes
        val strings: Array<String> = run {
            // The slots are filled in order across both passes.
            val result = arrayOfNulls<String>(14)
            var index = 0
            var source = ""
            var length = "".length
            var chunk = '\u0012'.toInt()
            var pos = -1
            // The first pass decodes with key 36 and a first chunk length of 18. When its source
            // runs out, the inner loop switches to a second source with key 70 and a first chunk
            // length of 50, and it continues until that source ends.
            outer@ while (true) {
                var key = 36
                pos++
                var part = source.substring(pos, pos + chunk)
                var stage = -1
                while (true) {
                    val decoded = decode(key, prepare(part))
                    if (stage == 0) {
                        result[index++] = decoded
                        pos += chunk
                        if (pos >= length) {
                            break@outer
                        }
                        chunk = source[pos].toInt()
                    } else {
                        result[index++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = source[pos].toInt()
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunk = '2'.toInt()
                        pos = -1
                    }
                    key = 70
                    pos++
                    part = source.substring(pos, pos + chunk)
                    stage = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character chunks get an extra XOR with 0x27 before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x27).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 103
                    1 -> 71
                    2 -> 119
                    3 -> 38
                    4 -> 4
                    5 -> 104
                    else -> 39
                }
                // Each character is XORed with key xor mask, where the mask repeats every seven
                // positions.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
