package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class PathSize(private val path: String) : Function<String, Long> {

    override fun apply(cancel: String): Long {
        return computeSize(cancel)
    }

    fun computeSize(cancel: String): Long {
        return directorySize(File(path))
    }
}
