package com.jetbrains.toolbox

/** The tool controller's name for [ProgressController]. */
typealias ProgressTask = ProgressController
