package com.jetbrains.toolbox

/**
 * A running process, known by its id.
 */
data class ProcessRef(private val pid: Long) {
    fun value(): Long = pid
}
