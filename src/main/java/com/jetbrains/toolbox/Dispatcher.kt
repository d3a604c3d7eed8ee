package com.jetbrains.toolbox

/** The background [TaskRunner]. */
typealias Dispatcher = TaskRunner
