package com.jetbrains.toolbox

/**
 * The rights a launched process runs with.
 */
enum class ExecutionMode {
    /** Elevated, after the user agrees (Windows only). */
    RunAsAdministrator,

    /** With the rights of the current user. */
    RunAsUser,
}
