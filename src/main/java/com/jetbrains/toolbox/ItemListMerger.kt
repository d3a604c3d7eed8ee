package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemListMerger(val item: Context) : BiFunction<String, List<Context>?, List<Context>> {

    // Appends the item to the existing group, or starts a new group with it
    override fun apply(itemName: String, existingList: List<Context>?): List<Context> {
        if (existingList != null) {
            return existingList + item
        }
        return listOf(item)
    }
}
