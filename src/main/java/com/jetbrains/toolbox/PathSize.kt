/*
 * Returns directorySize of the fixed path given at construction; apply and computeSize ignore
 * their key, so every key gives the same path's size.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class PathSize(private val path: String) : Function<String, Long> {

    override fun apply(key: String): Long {
        return computeSize(key)
    }

    fun computeSize(key: String): Long {
        return directorySize(File(path))
    }
}
