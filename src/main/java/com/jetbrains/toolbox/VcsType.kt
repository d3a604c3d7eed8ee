package com.jetbrains.toolbox

/**
 * The version control system of a project's repository.
 */
enum class VcsType {
    Git;

    fun asString(): String = name.lowercase()
}
