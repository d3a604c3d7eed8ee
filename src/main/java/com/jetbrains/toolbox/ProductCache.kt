/*
 * Keeps a JSON history of labeled product choices in a file and replays it into a
 * most-recent-first stack of App values. Construction calls load, which replays each valid stored
 * entry through applyEntry. record applies a new entry to the stack, appends it to the config and
 * writes the whole config through FileStore. Any failure resets config and both lists to empty, so
 * memory and file start over together. select, reorder, selectPreferred and findProduct only read
 * the stack to favor channels chosen before.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

// Cache for current versions of installed products
open class ProductCache(
    private val file: File,
    private var config: ObjectNode
) {
    // Timestamps and version changes in sync with products
    internal val entries = mutableListOf<VersionInfo2>()

    // Cached products, most recent first
    private val products = mutableListOf<App>()

    init {
        load()
    }

    fun record(context: Context, label: String, instant: Instant = Instant.now()) {
        // One label restarts the history, so the new entry becomes the only one.
        if (label == strings[24]) {
            config = buildObject()

            products.clear()
            entries.clear()
        }

        val entry = VersionInfo2(label, context.app(), instant)

        try {
            // The stack is changed before the JSON, so a rejected label throws before anything is
            // appended or written.
            applyEntry(entry)

            if (!config.has(strings[1])) {
                config.replace(strings[1], toJsonArray())
            }

            config.get(strings[1]).optArray().add(
                createObject(
                    strings[25] to entry.product.withSignature(),
                    strings[17] to entry.label,
                    strings[8] to entry.timestamp
                )
            )

            // The entry joins entries only after the write succeeds.
            FileStore.writeFile(file, config)
            entries += entry
        } catch (t: Throwable) {
            Logger.trace(t, strings[7])

            config = buildObject()

            products.clear()
            entries.clear()

            try {
                // The empty config is written so the file matches the cleared lists; a second
                // failure is only logged.
                FileStore.writeFile(file, config)
            } catch (ignore: Throwable) {
                Logger.warn(ignore, strings[0] + file)
            }
        }
    }

    private fun applyEntry(entry: VersionInfo2) {
        when (entry.label) {
            // These two labels push the product on top of the stack.
            strings[29] ->
                products.add(0, entry.product)

            strings[31] ->
                products.add(0, entry.product)

            // These labels pop the top. At least two products are needed so one remains. For
            // example, [A, B] becomes [B], and a trace is logged if B differs from the entry's
            // product.
            strings[16], strings[18] ->
                if (products.size < 2)
                    throw Exception(strings[19] + file)
                else {
                    products.removeAt(0)

                    products.first().also {
                        if (it != entry.product) {
                            Logger.trace(strings[28] + it + strings[27] + entry.product)
                        }
                    }
                }

            else ->
                throw Exception(strings[23] + entry.label)
        }
    }

    // Selects preferred product version
    fun selectPreferred(list: List<Context>): Context? {
        // Usable only if more versions passed
        if (list.size < 2)
            return null
        // findProduct gives the first cached product whose channel differs from the first
        // context's and whose release instant is null or not before now. The result is the context
        // with that channel, or null.
        val current = findProduct(list[0].channel) ?: return null
        return list.find { c -> c.channel == current.channel }
    }

    fun findProduct(channel: String): App? {
        return products.find { product ->
            (product.channel != channel) && (product.releaseInstant?.isBefore(Instant.now()) != true)
        }
    }

    // Moves cached product to top of list
    fun reorder(list: List<Context>): List<Context> {
        // Ordering useful only for more than 1 version
        if (list.size < 2)
            return list

        val rest = list.toMutableList()
        val chosenFirst = mutableListOf<Context>()

        // Contexts are grouped by cache order, and the rest keep their order. For example, cached
        // channels [b, a] with contexts [a, b, c] give [b, a, c].
        products.forEach { product ->
            val found = rest.filter { c -> (c.channel == product.channel) }

            chosenFirst += found
            rest -= found

            Logger.trace(strings[2] + product.name + ' ' + product.channel + strings[9])
        }

        chosenFirst += rest

        return chosenFirst
    }

    /**
     * Cache order wins over list order. With no match, the last context is chosen and recorded, so
     * list must not be empty.
     */
    open fun select(list: List<Context>): Context {
        // Propose product by data from cache
        if (products.isNotEmpty()) {
            for (product in products) {
                for (context in list) {
                    if (context.channel == product.channel)
                        return context
                }
            }

            Logger.trace(strings[6])
        }

        // Otherwise pick a default and record it
        return list.last().also { context ->
            record(context, strings[31])
        }
    }

    private fun load() {
        val entries = config.get(strings[1]).asArray()

        entries.forEach { node ->
            val map = node.asObject()

            // Only entries whose product is valid are replayed; the others are logged and skipped.
            val product = map.get(strings[25]).asObject().let { o -> App(o) }
            var invalid = false

            if (product.isValid) {
                val label = map.get(strings[13]).optString()
                val instant = map.get(strings[8]).optString().let { s -> parseInstant(s) }

                val entry = VersionInfo2(label, product, instant)

                // The entry is added before applyEntry; if replay throws, loading stops with
                // config and lists cleared in memory only, and the file is left as it was.
                this.entries += entry

                try {
                    applyEntry(entry)
                } catch (t: Throwable) {
                    Logger.trace(t.message)

                    this.config = buildObject()

                    this.products.clear()
                    this.entries.clear()

                    return
                }
            } else {
                invalid = true
            }

            if (invalid) {
                Logger.trace(strings[14])
            }
        }
    }

    companion object {
        /**
         * Thirty-two entries are filled by two blocks, the second starting where the first ended.
         */
        private val strings = Array(32) { "" }.also { out ->
            val next = unpack("", 16, 63, out, 0)
            unpack("", 40, 117, out, next)
        }

        // Splits a block of length-prefixed parts and decodes each into out, starting at position
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, position: Int): Int {
            // Same length-prefixed split as FilterCompanion's, with this table's own key and
            // masks.
            var next = position
            var length = firstLength
            var index = 0
            while (true) {
                out[next++] = decode(key, prepare(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return next
                length = packed[index].code
                index++
            }
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                // Single-char parts get an extra XOR with 0x34.
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 96
                    1 -> 120
                    2 -> 65
                    3 -> 118
                    4 -> 127
                    5 -> 64
                    else -> 52
                }
                // The mask cycles by i % 7 and is combined with key.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
