package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * The events that the program passes on to its window, and the requests that it makes of the host around it.
 */
interface CleanupHandler {
    /** Points to report to the window. */
    fun reportEvents(): Observable<Point>

    /** The program is to close. */
    fun cancelEvents(): Observable<Unit>

    /** The desktop has no tray to show the program's icon in. */
    fun resetEvents(): Observable<Unit>

    /** Messages to show in the window, as [messages] publishes them. */
    fun messageEvents(): Observable<String>

    /** The window is to be shown. */
    fun emptyMessageEvents(): Observable<Unit>

    /** The window is to reload its state. */
    fun refreshEvents(): Observable<Unit>

    /** Settings of a release to store, as [pendingChanges] publishes them. */
    fun resultPairs(): Observable<Pair<ProductInfo, ObjectNode>>

    /** Publishes a message to show in the window. */
    fun messages(): Publisher<String>

    /** Publishes settings of a release to store. */
    fun pendingChanges(): Publisher<Pair<ProductInfo, ObjectNode>>

    /** Asks to open the logs folder. */
    fun logsSignal(): Publisher<Unit>

    /** Asks to open the settings folder. */
    fun configSignal(): Publisher<Unit>

    /** Asks to open the program's folder. */
    fun folderSignal(): Publisher<Unit>

    /** Runs the clean-up that the start runs unless its arguments skip it; the window can ask for it too. */
    fun runCleanup()

    /** Lets go of what the program holds once it has started the installer of its own update. */
    fun cleanup()
}
