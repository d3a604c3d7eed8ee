/*
 * Converts between JSON text and Jackson trees through one shared factory. Byte input returns any
 * JsonNode, while string and stream input are narrowed with asObject to an ObjectNode. Output is
 * either compact or pretty-printed with Jackson's default printer. FileStore builds its file reads
 * and writes on fromString, serialize and serializeFormatted. A private string table is filled
 * once during object initialization.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.InputStream

object ObjectCodec {

    fun fromBytes(bytes: ByteArray): JsonNode {
        // Unlike the other readers, this returns the tree without converting it, so arrays or
        // scalars pass through.
        return factory.readTree(bytes)
    }

    fun fromString(str: String): ObjectNode {
        return factory.readTree(str).asObject()
    }

    fun fromStream(stream: InputStream): ObjectNode {
        return factory.readTree(stream).asObject()
    }

    fun serialize(node: ObjectNode): String {
        return factory.writer().writeValueAsString(node)
    }

    fun serializeFormatted(node: ObjectNode): String {
        return factory.writerWithDefaultPrettyPrinter().writeValueAsString(node)
    }

    private val strings: Array<String?>

    init {
        // The table is stored in two parts of length-prefixed segments, each part with its own key
        val sarr = arrayOfNulls<String>(8)
        var first = 0
        var source = ""
        var stringLength = source.length
        var idx = -1
        var intIndex = 6
        var key = 17
        var lastPart = false
        outer@ while (true) {
            val xor = source.substring(++idx, idx + intIndex).toCharArray()
            if (xor.size < 2) {
                xor[0] = (xor[0].code xor 0x1b).toChar()
            }
            run {
                var i = 0
                while (i < xor.size) {
                    // Each character is XORed with the part's key and with one of seven mask
                    // values, picked by its position modulo 7, so characters 0 and 7 share a mask.
                    xor[i] = (xor[i].code xor key xor when (i % 7) {
                        0 -> 0x42
                        1 -> 0x63
                        2 -> 0x73
                        3 -> 0x30
                        4 -> 0x24
                        5 -> 0x70
                        else -> 0x1b
                    }).toChar()
                    ++i
                }
            }
            sarr[first++] = String(xor).intern()
            idx += intIndex
            if (idx < stringLength) {
                intIndex = source[idx].code
                continue@outer
            }
            if (lastPart) {
                break
            }
            source = ""
            stringLength = source.length
            intIndex = 50
            idx = -1
            key = 50
            lastPart = true
        }
        strings = sarr
    }
}
