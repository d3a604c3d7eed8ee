/*
 * Holds a button's id, title and cancelable flag as an immutable value with field-wise equality
 * and hashing, plus a text form whose labels come from a private table. The companion's init fills
 * that table once, on first use of the class, by passing each chunk through toChars and then
 * decrypt; toString is the only reader of the table.
 */
package com.jetbrains.toolbox

class ActionButton(val id: String, val title: String, val isCancelable: Boolean) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table: two encoded blocks of length-prefixed chunks
        init {
            // Five slots, one per decoded chunk across both blocks; the cast below relies on every
            // slot having been filled.
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 13
            // Starts at -1 so the increment at the loop top lands on 0; after that, the increment
            // steps past the length character that precedes each later chunk.
            var position = -1
            var key = 107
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
                    chunkLength = 2
                    position = -1
                    key = 109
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
                // Only one-character chunks get this extra XOR, on top of the positional mask
                // applied in decrypt.
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 70
                    1 -> 17
                    2 -> 112
                    3 -> 102
                    4 -> 125
                    5 -> 39
                    else -> 86
                }
                // Each char is XORed with key xor a mask that cycles every 7 positions, so index 7
                // reuses the mask of index 0.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun hashCode(): Int {
        return (this.id.hashCode() * 31 + this.title.hashCode()) * 31 + (if (this.isCancelable) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is ActionButton) {
                // Checks the same three fields that hashCode combines, so equal buttons always
                // hash alike.
                if (this.id == other.id && this.title == other.title && this.isCancelable == other.isCancelable) {
                    return true
                }
            }

            return false
        } else {
            return true
        }
    }

    override fun toString(): String {
        return StringBuilder()
                .append(strings[2])
                .append(this.id)
                .append(strings[4])
                .append(this.title)
                .append(strings[0])
                .append(this.isCancelable)
                .append("")
                .toString()
    }
}
