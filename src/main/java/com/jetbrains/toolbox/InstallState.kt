package com.jetbrains.toolbox

/**
 * How a task shows its progress.
 */
enum class InstallState {
    /** Not shown. */
    HIDDEN,

    /** Shown as running, with no known amount of work. */
    INDETERMINATE,

    /** Shown as a minor task. */
    INFERIOR,

    /** Shown with the part of its known amount of work that is done; the application's icon shows it too. */
    NORMAL,
}
