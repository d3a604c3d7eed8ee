package com.jetbrains.toolbox

import java.util.function.BiFunction
import kotlin.b.sU

internal class ItemListMerger(val item: Environment) : BiFunction<String, List<Environment>?, List<Environment>> {

    // Appends the item to the existing group, or starts a new group with it
    override fun apply(itemName: String, existingList: List<Environment>?): List<Environment> {
        if (existingList != null) {
            return sU.a(existingList, item)
        }
        return sU.a(item)
    }
}
