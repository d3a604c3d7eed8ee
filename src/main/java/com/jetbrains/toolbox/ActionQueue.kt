package com.jetbrains.toolbox

/** The background [TaskRunner]. */
typealias ActionQueue = TaskRunner
