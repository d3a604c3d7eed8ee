package com.jetbrains.toolbox

/** The tool controller's name for [Context]. */
typealias Installation = Context
