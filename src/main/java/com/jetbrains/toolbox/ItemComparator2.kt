package com.jetbrains.toolbox

import java.util.Comparator

internal class ItemComparator2<T> : Comparator<com.jetbrains.toolbox.Project> {
    override fun compare(first: com.jetbrains.toolbox.Project, second: com.jetbrains.toolbox.Project):
            Int {
        return com.jetbrains.toolbox.Project.projectComparator.compare(first, second)
    }

    companion object {
        @JvmField
        val instance = com.jetbrains.toolbox.ItemComparator2<Any?>()
    }
}
