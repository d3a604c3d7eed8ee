package com.jetbrains.toolbox

/**
 * Takes the links that [UriRouter] does not handle itself: those for another host than the program's own.
 */
interface ToolboxAppManager {
    /** Handles [uri]. */
    fun showMessage(uri: String)
}
