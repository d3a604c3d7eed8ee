/*
 * Reads and writes JSON object trees as whole files, and hands parsing and printing to
 * ObjectCodec. Reading a missing file returns buildObject() and does not touch the disk. The two
 * writers differ only in compact versus pretty-printed output, and both replace the file's
 * previous contents. A private string table is built once, when the object is first initialized.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

object FileStore {
    fun readFile(file: File): ObjectNode {
        // The existence check comes first because readText throws on a nonexistent file.
        if (!file.exists()) return buildObject()
        return ObjectCodec.fromString(file.readText())
    }

    fun writeFile(file: File, root: ObjectNode){
        file.writeText(ObjectCodec.serialize(root))
    }

    fun writeFormattedFile(file: File, root: ObjectNode){
        file.writeText(ObjectCodec.serializeFormatted(root))
    }

    private val strings: Array<String?>

    init {
        // The table is stored in two parts of length-prefixed segments, each part with its own key
        val sarr = arrayOfNulls<String>(4)
        var first = 0
        var source = ""
        var stringLength = source.length
        var idx = -1
        var intIndex = 4
        var key = 11
        var lastPart = false
        outer@ while (true) {
            // The pre-increment skips the length character, so each segment is read from just
            // after its prefix.
            val xor = source.substring(++idx, idx + intIndex).toCharArray()
            if (xor.size < 2) {
                xor[0] = (xor[0].code xor 0xe).toChar()
            }
            run {
                var i = 0
                while (i < xor.size) {
                    xor[i] = (xor[i].code xor key xor when (i % 7) {
                        0 -> 0x6e
                        1 -> 0x2d
                        2 -> 0x6b
                        3 -> 0x6f
                        4 -> 0x24
                        5 -> 0x12
                        else -> 0x0e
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
            // The loop stops after the second part; otherwise it loads the second part's start
            // length and key and begins again.
            if (lastPart) {
                break
            }
            source = ""
            stringLength = source.length
            intIndex = 4
            idx = -1
            key = 104
            lastPart = true
        }
        strings = sarr
    }
}
