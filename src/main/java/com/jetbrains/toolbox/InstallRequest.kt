package com.jetbrains.toolbox

/** The tool controller's name for a [ResourceRef]: a product to install into a directory. */
internal typealias InstallRequest = ResourceRef
