package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemListAppender<T, U, R> : BiFunction<String, MutableList<Project>?, MutableList<Project>?> {
    private val item: Project

    constructor(item: Project) {
        this.item = item
    }

    override fun apply(key: String, value: MutableList<Project>?): MutableList<Project>? {
        val target: MutableList<Project>
        if (value != null) {
            value.add(item)
            target = value
        } else {
            target = mutableListOf(item)
        }
        return target
    }
}
