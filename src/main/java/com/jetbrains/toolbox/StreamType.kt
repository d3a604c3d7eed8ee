package com.jetbrains.toolbox

/**
 * An output stream of a process.
 */
enum class StreamType {
    STDOUT,
    STDERR,
}
