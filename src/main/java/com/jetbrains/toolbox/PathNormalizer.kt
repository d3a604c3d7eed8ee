package com.jetbrains.toolbox

/**
 * Brings paths written with either separator to one form, so that they can be compared as text.
 */
object PathNormalizer {
    /**
     * Returns [path] with forward slashes and without a trailing slash.
     */
    fun normalize(path: String): String = path.replace('\\', '/').trimEnd('/')
}
