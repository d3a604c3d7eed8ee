package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * The program's events around its window ([CleanupHandler]): the parts that make an event publish it here, the
 * parts that act on it ([CommandDispatcher], the listeners of the start) subscribe to it.
 */
class AppEvents : CleanupHandler {
    /** The window is to be shown ([emptyMessageEvents]). */
    internal val show = Publisher<Unit>()

    /** The window is to reload its state ([refreshEvents]). */
    internal val reload = Publisher<Unit>()

    /** The program is to close ([cancelEvents], [shutdownRequested]). */
    internal val closing = Publisher<Unit>()

    /** The window has been shown ([windowShown]). */
    internal val shown = Publisher<Unit>()

    /** Where on the screen the tray icon was clicked ([reportEvents]). */
    internal val points = Publisher<Point>()

    private val trayMissing = Publisher<Unit>()
    private val texts = Publisher<String>()
    private val results = Publisher<Pair<ProductInfo, ObjectNode>>()
    private val logs = Publisher<Unit>()
    private val config = Publisher<Unit>()
    private val folder = Publisher<Unit>()

    init {
        logs.subscribable.subscribe { open(DataLocation.directory) }
        config.subscribable.subscribe { open(AppPaths.configDir) }
        folder.subscribable.subscribe { open(AppPaths.installDir) }
    }

    override fun reportEvents(): Observable<Point> = points.subscribable

    override fun cancelEvents(): Observable<Unit> = closing.subscribable

    override fun resetEvents(): Observable<Unit> = trayMissing.subscribable

    override fun messageEvents(): Observable<String> = texts.subscribable

    override fun emptyMessageEvents(): Observable<Unit> = show.subscribable

    override fun refreshEvents(): Observable<Unit> = reload.subscribable

    override fun resultPairs(): Observable<Pair<ProductInfo, ObjectNode>> = results.subscribable

    override fun messages(): Publisher<String> = texts

    override fun pendingChanges(): Publisher<Pair<ProductInfo, ObjectNode>> = results

    override fun logsSignal(): Publisher<Unit> = logs

    override fun configSignal(): Publisher<Unit> = config

    override fun folderSignal(): Publisher<Unit> = folder

    /** Removes the old files the program leaves in its data folder. */
    override fun runCleanup() {
        ProcessTools.cleanOldFiles()
    }

    /** The program closes, so that the installer of its update can replace it. */
    override fun cleanup() {
        Signals.emit(closing)
    }

    fun shutdownRequested(): Observable<Unit> = closing.subscribable

    /** The desktop has no tray to show the program's icon in; the window is told ([resetEvents]). */
    fun trayUnavailable(): Publisher<Unit> = trayMissing

    fun windowShown(): Observable<Unit> = shown.subscribable
}
