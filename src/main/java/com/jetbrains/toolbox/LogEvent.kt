package com.jetbrains.toolbox

/**
 * An entry as the window lists it: what it is, where it lives, the entries under it, and how far its running job is.
 */
interface LogEvent {
    fun id(): String

    fun name(): String

    fun description(): String

    fun version(): String

    fun location(): String

    fun icon(): String

    fun kind(): String

    fun link(): String

    fun group(): String

    fun status(): String

    fun children(): List<LogEvent>

    /** The part of [total] that is done. */
    val progress: Long

    /** The amount of work of the running job; 0 when it is not known. */
    val total: Long

    /** How the progress is shown. */
    val state: InstallState
}
