/*
 * Answers whether given flags appear in a process argument array and pulls out the values that
 * follow two named options. All flag and option names come from a string table that the companion
 * object builds once. Each query is a plain membership or index lookup on the array, so after
 * construction nothing changes state.
 */
package com.jetbrains.toolbox

class ArgumentList(val arguments: Array<String>) {
    /**
     * Each flag method reads a different slot of the table. Reordering the table's entries
     * therefore changes which argument each method tests.
     */
    fun hasFirstFlag(): Boolean = strings[0] in arguments

    fun hasSecondFlag(): Boolean = strings[8] in arguments

    fun hasThirdFlag(): Boolean = strings[4] in arguments

    fun hasFourthFlag(): Boolean = strings[6] in arguments

    fun hasFifthFlag(): Boolean = strings[5] in arguments

    fun hasSixthFlag(): Boolean = strings[2] in arguments

    fun isDebugMode(): Boolean = strings[1] in arguments

    fun getStringValue(): String = findValue(arguments, strings[7]) ?: ""

    /**
     * A missing option, an option in the first or last slot, or a value that is not a valid Long
     * all give 0. For example, "12x" parses to null and becomes 0.
     */
    fun getLongValue(): Long = findValueAs(arguments, strings[3]) { it.toLongOrNull() } ?: 0

    companion object {
        // Two packed segments of length-prefixed chunks, each decoded with its own key
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(9)
            var count = 0
            // Each triple holds the packed text, the length of its first chunk and that segment's
            // key. After each chunk, the code of the next character gives the length of the chunk
            // that follows. The count keeps running across both segments, so the second segment's
            // entries come right after the first's.
            for ((packed, firstLength, segmentKey) in listOf(Triple("", 7, 8), Triple("", 16, 102))) {
                var chunkLength = firstLength
                var index = 0
                while (true) {
                    table[count++] = decodeString(segmentKey, packed.substring(index, index + chunkLength).toXorChars())
                    index += chunkLength
                    if (index >= packed.length) break
                    chunkLength = packed[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun String.toXorChars(): CharArray {
            val arr: CharArray = toCharArray()
            // Only a one-character chunk gets this extra XOR with key(), and it is applied before
            // decodeString.
            if (arr.size < 2) arr[0] = (arr[0].code xor key().code).toChar()
            return arr
        }

        private fun key(): Char = 83.toChar() // 'S'

        private fun decodeString(key: Int, arr: CharArray): String {
            val mask: IntArray = intArrayOf(5, 19, 43, 86, 59, 71, 83)
            for (i in arr.indices) {
                // The mask index wraps every seven characters. Character 7 uses mask[0] again, and
                // character 9 uses mask[2].
                arr[i] = (arr[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(arr).intern()
        }
    }

    private fun findValue(arr: Array<String>, key: String): String? = findValueAs(arr, key) { it }

    // The value is the argument following the key; a key at index 0 or at the end yields null
    private fun <T> findValueAs(
        arr: Array<String>,
        key: String,
        convert: (String) -> T?
    ): T? {
        val i = arr.indexOf(key)
        // The i <= 0 test also covers indexOf returning -1 when the key is absent.
        if (i <= 0 || i >= arr.size - 1) return null
        return convert(arr[i + 1])
    }
}
