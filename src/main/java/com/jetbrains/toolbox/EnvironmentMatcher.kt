package com.jetbrains.toolbox

/**
 * Finds the installations that belong to an entry of the model: those of the same tool.
 */
object EnvironmentMatcher {
    fun matching(environments: List<Context>, entry: ItemEntry): List<Context> =
        environments.filter { it.id == entry.labelName }
}
