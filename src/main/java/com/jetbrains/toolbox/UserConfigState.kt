package com.jetbrains.toolbox

/**
 * A change of the installed tools that [AppInstallManager.observeState] tells of.
 *
 * @property initial The change comes from the first look at the installed tools, at start.
 */
class UserConfigState(val initial: Boolean)
