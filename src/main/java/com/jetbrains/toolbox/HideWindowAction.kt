package com.jetbrains.toolbox

/** The settings update of the link that turns the update checks off: [FlagDisabler]. */
internal typealias HideWindowAction = FlagDisabler
