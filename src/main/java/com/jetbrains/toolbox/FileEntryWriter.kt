/*
 * Sets a settings object's install directory to the given file and fills in a default locale only
 * when none is set. The locale is read from the environment state of the listeners, and the
 * default is entry 0 of a companion string table. That table is built once, when the companion is
 * first used, by cutting a source string into length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Points the settings at the trust store [file] of [ChangeListeners] and, when no locale is set, applies a default one
 */
internal class FileEntryWriter(
    private val file: File,
    private val listeners: ChangeListeners,
    private val label: String
) : Function1<SettingsStore2, Unit> {

    override fun invoke(settings: SettingsStore2) {

        settings.setInstallDir(file)

        val locale = listeners.environment.currentState().getLocale()

        // A non-empty locale is left untouched; only an empty one is replaced.
        if (locale.isEmpty()) {
            settings.setLocale(strings[0])
        }
    }

    companion object {
        // Obfuscated string table, decoded chunk by chunk
        val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = "".length
            // This is the first chunk's length; after each chunk, the character at the next
            // position gives the following chunk's length.
            var chunk = '\b'.toInt()
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(95, prepare(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = source[pos].toInt()
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR with 0x74 before decoding; longer
                // chunks pass through unchanged.
                chars[0] = (chars[0].toInt() xor 0x74).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions, and each character is XORed with key xor
                // mask, so applying it twice restores the input.
                val mask = when (index % 7) {
                    0 -> 52
                    1 -> 5
                    2 -> 107
                    3 -> 113
                    4 -> 112
                    5 -> 119
                    else -> 116
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
