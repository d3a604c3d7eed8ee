/*
 * Remapping function that adds one fixed Project to a key's list, or starts a one-element list
 * when none exists.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemListAppender(private val item: Project) : BiFunction<String, MutableList<Project>?, MutableList<Project>?> {

    override fun apply(key: String, value: MutableList<Project>?): MutableList<Project>? {
        if (value != null) {
            // The existing list is changed in place and returned, so the map keeps the same list
            // object.
            value.add(item)
            return value
        }
        return mutableListOf(item)
    }
}
