package com.jetbrains.toolbox

/** A patch from the catalog feed: from which build to which build of an application type it leads, and its size. */
typealias Plugin = SettingsHolder
