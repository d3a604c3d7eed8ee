package com.jetbrains.toolbox

/** The background [TaskRunner]. */
typealias BackgroundExecutor = TaskRunner
