/*
 * Produces a name for a context, preferring a string read from a JSON object supplied by the
 * ValueStore. If that string is absent or invalid, it falls back to a name built from the active
 * app's icon owner and the context tag. resolveName returns null when the store gives no object or
 * when neither source yields a name. On Windows it also appends a fixed suffix from the string
 * table. RequestFactory calls computeFallbackName directly as well, so its null cases reach that
 * output too.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class KeyResolver(private val source: ValueStore) {

    fun resolveName(ctx: Context): String? {
        val node = source.readFrom(ctx) ?: return null
        val name = node.readValidString()
            ?: computeFallbackName(ctx)
            ?: return null
        return if (PlatformInfo2.isWindows) name + strings[4] else name
    }

    private fun ObjectNode.readValidString(): String? =
        get(strings[7]).optString().takeIf { it.isValidName }

    fun computeFallbackName(ctx: Context): String? {
        // Inactive contexts are turned away before ctx.app() is called.
        if (!ctx.isActive()) return null
        val locations = ctx.app().icon ?: return null
        // Drops a three-character prefix from the name when present
        val suffix = ctx.tag.takeIf { it != strings[6] }?.let { raw ->
            if (raw.startsWith(strings[5])) raw.substring(3) else raw
        }.orEmpty()
        // A null owner makes the fallback null even though an icon is present.
        return locations.owner?.let { owner -> owner + suffix }
    }

    companion object {
        private val strings: Array<String> = ArrayList<String>().apply {
            unpack("", '5', 6)
            unpack("", '\u0011', 31)
        }.toTypedArray()

        // Splits a blob of length-prefixed chunks and decodes each chunk with the given key
        private fun MutableList<String>.unpack(blob: String, firstLength: Char, key: Int) {
            var index = -1
            var length = firstLength.toInt()
            while (true) {
                index++
                add(decode(key, prepare(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) return
                length = blob[index].toInt()
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-character chunks get this extra XOR before the positional decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x19).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The masks cycle with period seven, and each is XORed with the key before being
                // applied to the character.
                val mask = when (i % 7) {
                    0 -> 20
                    1 -> 84
                    2 -> 85
                    3 -> 49
                    4 -> 63
                    5 -> 37
                    else -> 25
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
