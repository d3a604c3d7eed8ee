/*
 * Turns Jackson JSON object trees into lists of names, apps and plugins, keeping only the apps and
 * plugins whose OS value suits the running platform. Each reader looks up an array by a key from
 * the keys table, requires every element to be an object, and calls fail on any shape or
 * validation problem. Because fail returns Nothing, each such call ends the read. The keys table
 * is built once, when the companion object initializes.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

class ItemParser {
    companion object {
        /**
         * A missing key gives an empty list, and a non-array value calls fail. Object entries
         * without the name field are skipped without failing.
         */
        private fun readNames(root: ObjectNode): List<String> {
            val node = root.get(keys[6])
            if (node != null) {
                if (node !is ArrayNode) {
                    fail(keys[3])
                }

                val list = mutableListOf<String>()
                for (entry in node) {
                    if (entry !is ObjectNode) {
                        fail(keys[7])
                    }

                    val name = entry.get(keys[14])?.asText()

                    if (name != null) {
                        list.add(name)
                    }
                }

                return list
            }

            return emptyList()
        }

        /**
         * On Windows or Linux only that platform's OS string passes, and on Mac only its own
         * string passes. On any other platform every value passes, including the empty fallback
         * used by the readers.
         */
        private fun isAllowed(os: String): Boolean {
            if (PlatformInfo2.isWindows && os != keys[4]) return false
            if (PlatformInfo2.isLinux && os != keys[1]) return false
            if (!PlatformInfo2.isMac) return true

            return os == keys[13]
        }

        private fun readItems(root: ObjectNode): List<App> {
            // Returns an empty list when the presence key is absent, before the array key is read.
            if (!root.has(keys[11])) return emptyList()

            var list = mutableListOf<App>()
            var node = root.get(keys[21])
            var items = if (node is ArrayNode) node else null

            // fail returns Nothing, which lets items be iterated below as non-null.
            if (items == null) {
                fail(keys[17])
            }

            items.let {
                for (entry in items) {
                    if (entry !is ObjectNode) {
                        fail(keys[18])
                    }

                    // The nested object must exist because it is dereferenced directly. Only a
                    // missing inner field falls back to the empty string.
                    val os = entry.get(keys[5]).get(keys[8])?.asText() ?: ""

                    if (isAllowed(os)) {
                        val app = App(entry)
                        // An invalid app is logged before the read fails, so the log shows the
                        // offending entry.
                        if (!app.isValid) {
                            Logger.warn("${keys[0]}$app")
                            fail(keys[9])
                        }
                        list.add(app)
                    }
                }
            }

            return list
        }

        /**
         * Works like readItems, but it reads the OS value directly from each entry and validates
         * plugins with isComplete.
         */
        @JvmStatic
        fun readEntries(root: ObjectNode): List<Plugin> {
            val result = mutableListOf<Plugin>()
            if (!root.has(keys[16])) {
                return emptyList()
            }

            val node = root.get(keys[10])
            val entries = if (node is ArrayNode) node else null

            when {
                // handle nulls
                entries == null -> {
                    fail(keys[19])
                }

                else -> {
                    for (entry in entries) {
                        if (entry !is ObjectNode) {
                            fail(keys[15])
                        }

                        val os = entry.get(keys[2])?.asText() ?: ""

                        if (isAllowed(os)) {
                            val plugin = Plugin(entry)
                            if (!plugin.isComplete) {
                                Logger.warn("${keys[20]}$plugin")
                                fail(keys[12])
                            }
                            result.add(plugin)
                        }
                    }
                }
            }

            return result
        }

        /**
         * Public JVM-static access to the private name reader; listItems below does the same for
         * apps.
         */
        @JvmStatic
        fun listNames(root: ObjectNode) = readNames(root)

        @JvmStatic
        fun listItems(root: ObjectNode) = readItems(root)

        /**
         * Only one-character strings get an extra XOR of 0x47 on their character; longer strings
         * pass through unchanged.
         */
        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x47).toChar()
            }
            return cs
        }

        /**
         * XORs each character in place with the seed combined with a mask chosen by position. The
         * result is interned, so equal strings share one instance.
         */
        private fun decode(seed: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 109
                    1 -> 39
                    2 -> 125
                    3 -> 7
                    4 -> 121
                    5 -> 114
                    else -> 71
                }
                cs[index] = (cs[index].code xor (seed xor mask)).toChar()
            }
            return String(cs).intern()
        }

        // Strings are stored XOR-encoded in two length-prefixed parts and decoded once at class load.
        @Suppress("UNCHECKED_CAST")
        private val keys: Array<String> = run {
            // Holds 23 slots, and count advances once per decoded segment across both parts.
            val decoded = arrayOfNulls<String>(23)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunk = '6'.code
            var offset = -1
            var seed = 37
            var secondPart = false
            while (true) {
                // Steps past the length character before each segment. The first length of each
                // part is set directly, so offset starts at -1.
                offset++
                decoded[count++] = decode(seed, prepare(encoded.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = encoded[offset].code
                    continue
                }
                // The second part reuses the loop with its own seed and first length; the loop
                // exits once that part is done.
                if (secondPart) break
                encoded = ""
                length = encoded.length
                chunk = 7
                offset = -1
                seed = 66
                secondPart = true
            }
            // The unchecked cast relies on every slot having been filled.
            decoded as Array<String>
        }
    }
}
