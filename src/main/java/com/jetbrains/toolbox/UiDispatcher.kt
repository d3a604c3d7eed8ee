package com.jetbrains.toolbox

/** The background [TaskRunner]. */
typealias UiDispatcher = TaskRunner
