package com.jetbrains.toolbox

/** The trigger a model snapshot is built for. */
typealias StateRequest = UpdateTrigger
