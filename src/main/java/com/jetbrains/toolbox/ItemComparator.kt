/*
 * Orders items by a name list stored in the sorter's source JSON. On every comparison it re-reads
 * the array under a decoded key, so changes to the source show up in later comparisons. It
 * compares item ids against that list and falls back to Context's own comparator when neither id
 * is listed. The key comes from a table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class ItemComparator(private val sorter: ItemSorter) : java.util.Comparator<Context> {
    override fun compare(first: Context, second: Context): Int {
        val config: ObjectNode = ItemSorter.extractSource(sorter)
        val entries: JsonNode = config.get(strings[0])
        val order: ArrayList<String> = java.util.ArrayList()
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            order.add(iterator.next().optString())
        }
        val firstName = ItemSorter.nameOf(sorter, first)
        val secondName = ItemSorter.nameOf(sorter, second)
        // Equal ids compare as 0 without consulting the list.
        return if (firstName == secondName) {
            0
        } else {
            val firstIndex = order.indexOf(firstName)
            val secondIndex = order.indexOf(secondName)
            // Example with list [a, b, c]: a against c gives 2 - 0 = 2, so later list entries sort
            // first. a against an unlisted id gives -1 - 0 = -1, so listed ids come before
            // unlisted ones.
            if (firstIndex < 0 && secondIndex < 0) {
                Context.comparator().compare(
                    first,
                    second
                )
            } else secondIndex - firstIndex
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
            // First entry spans 6 chars and each later one is led by its length char, with key 100
            // for all of them.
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
