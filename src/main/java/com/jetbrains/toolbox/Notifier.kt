package com.jetbrains.toolbox

/**
 * Tells the user what happened, through the desktop's own notifications and the application's icon.
 */
interface Notifier {
    /** Shows [message] as a notice. */
    fun showInfo(message: String)

    /** Shows [message] as an error. */
    fun showError(message: String)

    /** Shows [value] as the count on the application's icon; 0 hides it. */
    fun sendValue(value: Long)

    /** Shows how far the running job of [event] is. */
    fun reportProgress(event: LogEvent)

    companion object {
        /** The title of the notifications: the application's name. */
        const val title = "Tool manager"
    }
}
