package com.jetbrains.toolbox

/** The task registry under the name some constructors give it (not the logging library's logger). */
typealias Logger = AppStore
