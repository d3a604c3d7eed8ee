/*
 * A Handler whose only work is in buildResult, which returns an empty object when the context's
 * app has an icon with an install directory and null otherwise. execute does nothing, so the
 * handler's effect depends only on whether buildResult yields an object. Its name comes from a
 * four-entry string table built at class initialisation.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class DefaultHandler : Handler {
    companion object {
        /**
         * Built once at class load; getName reads entry 1.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(4)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = '\n'.code
            var position = -1
            var key = 9
            var lastPart = false
            // Reads a length character, takes that many characters, and repeats until the block
            // ends. It then switches once to the second block and key, and stops after that block.
            while (true) {
                position++
                decoded[index++] = decode(key, mask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = '\n'.code
                position = -1
                key = 107
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks are changed here; longer ones pass through.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The seven salts repeat by position, and each is combined with the block key
                // before the XOR.
                val salt = when (i % 7) {
                    0 -> 95
                    1 -> 48
                    2 -> 97
                    3 -> 19
                    4 -> 59
                    5 -> 16
                    else -> 40
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun getName(): String = strings[1]

    /**
     * Only the presence of installDir matters, not its value; a null icon and a null installDir
     * both give null.
     */
    override fun buildResult(context: Context) : ObjectNode? {
        val customPath = context.app().icon?.installDir
        if (customPath != null)
            return newObject()
        return null
    }

    override fun execute(value: ObjectNode, context: Context) {
        // Nothing to prepare for this handler
    }
}
