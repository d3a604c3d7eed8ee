package com.jetbrains.toolbox

/** A change announced by the update scheduler; [ItemWatcher] checks the installed tools' launcher files on each. */
typealias StateChangeEvent = UpdateTrigger
