package com.jetbrains.toolbox

/** A release to install, with the directory it goes to and the patches that lead to it. */
typealias InstallTarget = ResourceRef
