package com.jetbrains.toolbox

import java.io.File

/**
 * The directory that holds one installation of a tool: `<tool>/<id>` in the apps folder of the cache.
 *
 * @property readOnly The installation is not this program's to change: it is neither updated nor written to.
 * @property directory The installation's directory.
 * @property tool The name of the tool it holds.
 * @property id The name of the directory, which tells it from the tool's other installations.
 */
data class CacheRequest(
    private val readOnly: Boolean,
    val directory: File,
    private val tool: String,
    val id: String,
) {
    val path: String
        get() = directory.path

    fun isReadOnly() = readOnly

    fun isLocked() = readOnly

    fun isInvalid() = id.isEmpty() || !directory.isDirectory

    fun label() = tool

    fun displayName() = "$tool/$id"
}
