/*
 * Builds a JSON object that describes a context for the Handler interface. The object holds two
 * boolean flags, the effective directory, both names from KeyResolver when they exist, and a
 * nested object of context-metadata arrays grouped by ConflictResolver. buildResult reads
 * SettingsFile.effectiveDirectory once and uses it for both the directory flag and the directory
 * value, so the two always agree. Because execute is empty, the object returned by buildResult is
 * the handler's only output.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

class RequestFactory(
    private val settings: SettingsFile,
    private val nameResolver: KeyResolver,
    private val extrasProvider: ConflictResolver
) : Handler {

    /**
     * The handler name is an entry from the decoded string table.
     */
    override fun getName(): String = strings[4]

    override fun buildResult(ctx: Context): ObjectNode? {
        val directory = settings.effectiveDirectory
        // The first flag follows the same active-and-has-icon conditions that computeFallbackName
        // checks before it can return a value.
        val config = createObject(
            strings[10] to (ctx.isActive() && ctx.app().icon != null),
            strings[11] to (directory != null)
        )
        // A null value leaves its key out entirely rather than writing a JSON null, so readers
        // must test whether the key is present.
        config.putIfNotNull(strings[2], directory)
        config.putIfNotNull(strings[12], nameResolver.computeFallbackName(ctx))
        // resolveName may call computeFallbackName again internally, so the fallback can be worked
        // out twice in one build.
        config.putIfNotNull(strings[8], nameResolver.resolveName(ctx))

        val buckets: Map<String, List<Context>> = extrasProvider.groupByKey(ctx)
        val extras = buildObject()
        // Each bucket becomes a field of extras that holds an array with one metadata element per
        // context, in list order. An empty map leaves extras as an empty object.
        buckets.forEach { (bucket, environments) ->
            extras.set<JsonNode>(
                bucket,
                toJsonArray(environments.map { toJsonElement(it.metadata()) })
            )
        }
        // replace stores extras under the key and returns any earlier value, which this code
        // ignores.
        config.replace(strings[6], extras)
        return config
    }

    override fun execute(config: ObjectNode, ctx: Context) {}

    private fun ObjectNode.putIfNotNull(key: String, value: String?) {
        if (value != null) {
            put(key, value)
        }
    }

    companion object {
        private val strings: Array<String> = ArrayList<String>().apply {
            unpack("", '\u0016', 6)
            unpack("", '\u000e', 83)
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
            // Chunks of one character get an extra XOR here, and longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x1f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 42
                    1 -> 87
                    2 -> 12
                    3 -> 62
                    4 -> 61
                    5 -> 44
                    else -> 31
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
