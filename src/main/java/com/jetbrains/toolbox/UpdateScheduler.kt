package com.jetbrains.toolbox

/** The source of the update checks under the name [ItemWatcher] gives it: [StateSource], whose [StateSource.observable] tells of each check. */
typealias UpdateScheduler = StateSource
