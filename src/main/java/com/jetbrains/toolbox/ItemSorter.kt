package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ItemSorter(private val source: fR) {
    fun comparator(): java.util.Comparator<Context> {
        return ItemComparator(this@ItemSorter) as java.util.Comparator<Context>
    }

    fun getSource(): fR {
        return source
    }

    private fun displayName(item: Context): String {
        return item.id
    }

    companion object {
        val factory: ItemSorterFactory = ItemSorterFactory()

        @JvmStatic
        fun extractSource(sorter: ItemSorter): fR {
            return sorter.source
        }

        @JvmStatic
        fun nameOf(sorter: ItemSorter, item: Context): String {
            return sorter.displayName(item)
        }
    }
}
