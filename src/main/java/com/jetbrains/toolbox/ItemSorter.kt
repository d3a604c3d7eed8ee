/*
 * Holds the source JSON that ItemComparator reads. comparator builds one bound to this sorter, and
 * the companion's static helpers pass it the source and each item's name, which is the item id.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class ItemSorter(private val source: ObjectNode) {
    fun comparator(): java.util.Comparator<Context> {
        return ItemComparator(this)
    }

    fun getSource(): ObjectNode {
        return source
    }

    private fun displayName(item: Context): String {
        return item.id
    }

    companion object {
        val factory: ItemSorterFactory = ItemSorterFactory()

        @JvmStatic
        fun extractSource(sorter: ItemSorter): ObjectNode {
            return sorter.source
        }

        @JvmStatic
        fun nameOf(sorter: ItemSorter, item: Context): String {
            return sorter.displayName(item)
        }
    }
}
