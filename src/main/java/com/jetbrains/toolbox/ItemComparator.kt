package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class ItemComparator(private val outer: ItemSorter) : java.util.Comparator<Context> {
    override fun compare(first: Context, second: Context): Int {
        val config: ObjectNode = ItemSorter.extractSource(outer)
        val entries: JsonNode = config.get(strings[0])
        val arrayList: ArrayList<String> = java.util.ArrayList()
        val it = entries.iterator()
        while (it.hasNext()) {
            arrayList.add(it.next().optString())
        }
        val nameOf = ItemSorter.nameOf(outer, first)
        val nameOf2 = ItemSorter.nameOf(outer, second)
        return if (nameOf == nameOf2) {
            0
        } else {
            val indexOf = arrayList.indexOf(nameOf)
            val indexOf2 = arrayList.indexOf(nameOf2)
            if (indexOf < 0 && indexOf2 < 0) {
                Context.comparator().compare(
                    first,
                    second
                )
            } else indexOf2 - indexOf
        }
    }

    companion object {
        private val strings: kotlin.Array<String> = decodeStrings()

        // Each entry is preceded by a char holding its length.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): kotlin.Array<String> {
            val result = arrayOfNulls<String>(2)
            val data = ""
            var count = 0
            var length = 6
            var index = -1
            while (true) {
                index++
                result[count++] = decode(100, toChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    break
                }
                length = data[index].code
            }
            return result as kotlin.Array<String>
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x38).toChar()
            }
            return cs
        }

        // XORs every char with the key and a mask that cycles over seven values.
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 73
                    1 -> 26
                    2 -> 114
                    3 -> 101
                    4 -> 33
                    5 -> 81
                    else -> 56
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
