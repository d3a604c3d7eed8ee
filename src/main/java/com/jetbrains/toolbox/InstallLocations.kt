/*
 * Reads an installation descriptor held in a Jackson ObjectNode: text fields, a list of names,
 * product entries wrapped as SettingsStore, and file locations. Each getter reads the node again
 * on every access, so later changes to the node are seen. File locations go through resolveFile,
 * which reads a property from a nested object under the key held in prefix. All keys come from a
 * string table decoded once in the companion.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

class InstallLocations(private val store: ObjectNode) {
    val label: String get() = store.get(strings[6]).optString("")
    val description: String get() = store.get(strings[7]).optString("")
    val names: List<String> get() = store.get(strings[9]).asArray().map { it.optString() }
    val title: String get() = store.get(strings[0]).optString("")
    /**
     * Unlike the other text fields, owner is null when its key is absent, because Jackson's get
     * returns null there.
     */
    val owner: String? get() = store.get(strings[3])?.asText()
    val products: List<SettingsStore> get() = store.get(strings[1]).asArray().map { SettingsStore(it.optObject()) }
    /**
     * Unlike the getters, this key is read once, at construction.
     */
    private val prefix: String = strings[8]

    fun resolveFile(property: String): File? {
        // An empty result after sanitizeString yields null rather than a File with an empty path.
        return store.get(prefix).asObject().get(property).optString().sanitizeString().takeIf { it.length > 0 }?.let(::File)
    }

    val installDir: File? get() = resolveFile(strings[2])
    /**
     * installDir and dataDir differ only in the nested property name passed to resolveFile.
     */
    val dataDir: File? get() = resolveFile(strings[10])
    /** Where the tool keeps its settings, as written in the descriptor (with environment variables). */
    val configPath: String get() = store.get(strings[4]).optString("")

    companion object {
        /** The property that holds [dataDir]. */
        internal val dataDirKey: String get() = strings[10]

        // String table, stored as two masked segments of length-prefixed entries and decoded on class load
        private val strings: Array<String> = run {
            // Eleven entries over two segments, each segment with its own key and first length.
            val table = arrayOfNulls<String>(11)
            var index = 0
            var data = ""
            var key = 44
            var chunk = 16
            var pos = -1
            var lastSegment = false
            while (true) {
                pos++
                table[index++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastSegment) break
                lastSegment = true
                data = ""
                key = 81
                chunk = 22
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character entries get this extra XOR.
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 61
                    1 -> 34
                    2 -> 70
                    3 -> 101
                    4 -> 74
                    5 -> 65
                    else -> 22
                }
                // key is XORed with a mask that cycles every seven characters.
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
