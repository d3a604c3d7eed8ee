package com.jetbrains.toolbox

/** The tool controller's name for [ItemEntry]. */
typealias Tool = ItemEntry
