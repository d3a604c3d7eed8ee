package com.jetbrains.toolbox

/**
 * What the window tells the program besides its commands: lines for the program's log, and the entries the user
 * selects in its lists.
 */
interface EventLogger {
    /** Writes [message], a line from the window, to the program's log. */
    fun log(message: String)

    /** The entries the user selects in the window. */
    fun selections(): Observable<LogEvent>
}
