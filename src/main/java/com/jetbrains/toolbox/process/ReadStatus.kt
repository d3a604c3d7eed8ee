package com.jetbrains.toolbox.process

/**
 * What one read of a process stream brought.
 */
enum class ReadStatus {
    NEW_DATA_ARRIVED,
    NOT_AVAILABLE,
}
