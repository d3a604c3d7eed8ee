/*
 * Wraps a product as a Jackson ObjectNode whose keys come from a decoded companion table, and
 * orders entries. The primary constructor fills the node from a ProductInfo. The secondary one
 * builds through the primary one with environment.app(), then marks the entry and records the tag
 * and install path. Getters read fields back out of the node; hashCode depends only on the node,
 * and equals also requires the exact same class.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class ProductEntry(product: ProductInfo, value: String = "") : Comparable<ProductEntry> {
    private val data: ObjectNode

    constructor(environment: Context, value: String) : this(environment.app(), value) {
        // The init block has already run and stored false under this key; put replaces that value,
        // so entries built from a Context carry true.
        this.data.put(strings[6], true);
        this.data.put(strings[9], environment.tag);
        this.data.put(strings[13], environment.installPath)
    }

    init {
        val node = buildObject();
        // A non-empty value is stored under its own key instead of the short title; with the
        // default empty value, the short title is stored.
        if (value.length > 0) {
            node.put(strings[16], value);
        } else {
            node.put(strings[11], product.shortTitle)
        }

        node.put(strings[15], product.name);
        node.put(strings[6], false);
        node.put(strings[1], KeyDecodeCache.register(product.note));
        this.data = node
    }

    val payload: ObjectNode
        get() = buildObject(RequestParamWriter(this))

    val isEnabled: Boolean
        get() = this.data.get(strings[14]).optBoolean(false)

    val name: String
        get() = this.data.get(strings[2]).textValue()

    val description: String
        get() = this.data.get(strings[17]).textValue()

    private val title: String
        get() = this.data.get(strings[11]).textValue()

    private val isPrimary: Boolean
        get() = this.data.get(strings[19]).optBoolean(false)

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        val otherClass: Class<*>? = if (other != null) other.javaClass else null
        // Exact class match, so a subclass instance never equals a ProductEntry; after that, the
        // node contents are compared.
        if (this.javaClass != otherClass) {
            return false
        }
        return this.data == (other as ProductEntry).data
    }

    override operator fun compareTo(other: ProductEntry): Int {
        // Enabled entries sort first; disabled ones compare only by title; among enabled ones,
        // primary entries come first, then title. For example, an enabled non-primary entry
        // compared against a disabled one returns -1 whatever the titles are.
        if (this.isEnabled != other.isEnabled) {
            return if (this.isEnabled) -1 else 1
        } else if (!this.isEnabled) {
            return this.title.compareTo(other.title)
        } else {
            if (this.isPrimary != other.isPrimary) {
                return if (this.isPrimary) -1 else 1
            } else {
                // Title order is the plain lexicographic order of String.compareTo, so it is
                // case-sensitive: "Z" sorts before "a".
                return this.title.compareTo(other.title)
            }
        }
    }

    override fun hashCode(): Int {
        return this.data.hashCode()
    }

    companion object {
        /**
         * Returns the live node, not a copy, so writes through it change the equals, hashCode and
         * getter results of the entry.
         */
        fun extractData(entry: ProductEntry): ObjectNode {
            return entry.data
        }

        private val strings: Array<String>

        // Decodes the string table: two encoded blocks of length-prefixed chunks
        init {
            val decoded = arrayOfNulls<String>(20)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 10
            var position = -1
            var key = 73
            var inSecondBlob = false
            while (true) {
                position++
                decoded[count++] = decrypt(key, toChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blobLength) {
                    chunkLength = blob[position].code
                } else if (!inSecondBlob) {
                    blob = ""
                    blobLength = blob.length
                    chunkLength = 67
                    position = -1
                    key = 45
                    inSecondBlob = true
                } else {
                    break
                }
            }

            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 118
                    1 -> 46
                    2 -> 27
                    3 -> 86
                    4 -> 10
                    5 -> 41
                    else -> 19
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
