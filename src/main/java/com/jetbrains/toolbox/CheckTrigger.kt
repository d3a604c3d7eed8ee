package com.jetbrains.toolbox

/** The cause of an update check. */
typealias CheckTrigger = UpdateTrigger
