/*
 * Orders Project values through Project.projectComparator, with one shared stateless instance for
 * callers.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal class ItemComparator2 : Comparator<Project> {
    override fun compare(first: Project, second: Project):
            Int {
        return Project.projectComparator.compare(first, second)
    }

    companion object {
        @JvmField
        val instance = ItemComparator2()
    }
}
