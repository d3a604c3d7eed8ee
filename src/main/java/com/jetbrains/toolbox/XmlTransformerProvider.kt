/*
 * Creates a new Transformer from the default TransformerFactory on every call and sets six output
 * properties on it. The keys and values come from an eleven-entry table, which is decoded once
 * when the object initializes from two length-prefixed runs with different keys. Each call returns
 * a fresh instance. A Transformer must not be used by several threads at once, so each caller can
 * keep its own.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

internal object XmlTransformerProvider : () -> Transformer {

    // Decodes two packed, length-prefixed string tables, each with its own key.
    @Suppress("UNCHECKED_CAST")
    private val names: Array<String> = run {
        // There are eleven slots. The first run fills the first slots and the second continues at
        // count.
        val result = arrayOfNulls<String>(11)
        var count = 0
        var packed = ""
        var chunkLength = 8
        var index = -1
        // The first chunk is 8 chars long. After each chunk, index sits on a char whose code sets
        // the next chunk's length.
        while (true) {
            index++
            result[count++] = decrypt(76, decodeChars(packed.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= packed.length) {
                break
            }
            chunkLength = packed[index].code
        }
        packed = ""
        chunkLength = 5
        index = -1
        while (true) {
            index++
            result[count++] = decrypt(77, decodeChars(packed.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= packed.length) {
                break
            }
            chunkLength = packed[index].code
        }
        result as Array<String>
    }

    override operator fun invoke(): Transformer {
        // Without a stylesheet, newTransformer returns an identity transform, so only the output
        // properties below shape the output.
        val transformer = TransformerFactory.newInstance().newTransformer()
        // Keys and values are paired by slot index; for example, names[3] is the key and names[5]
        // is its value. Setting the same key again replaces the earlier value.
        transformer.setOutputProperty(names[3], names[5])
        transformer.setOutputProperty(names[10], names[4])
        transformer.setOutputProperty(names[6], names[8])
        transformer.setOutputProperty(names[0], names[9])
        transformer.setOutputProperty(names[1], names[2])
        // The last property receives an empty-string value.
        transformer.setOutputProperty(names[7], "")
        return transformer
    }

    /**
     * Only a one-character input has its first char XORed with 15.
     */
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            val c = chars[0].toInt()
            chars[0] = (c xor 15).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with i combined with a value chosen by position modulo 7. The result is
     * interned.
     */
    private fun decrypt(i: Int, chars: CharArray): String {
        for (j in chars.indices) {
            val i2 = i
            val randMod7 = when (j % 7) {
                0 -> 127
                1 -> 111
                2 -> 84
                3 -> 68
                4 -> 115
                5 -> 13
                else -> 15
            }
            val c = chars[j].toInt() xor (i2 xor randMod7)
            chars[j] = c.toChar()
        }
        val s2 = String(chars)
        return s2.intern()
    }
}
