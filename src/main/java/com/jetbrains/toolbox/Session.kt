package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.interop.settings.OutgoingMessage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The window's side of the program: its commands go to [dispatcher]; its being shown, hidden and closed goes to the
 * usage statistics, the model and the program's [events].
 */
class Session(
    private val dispatcher: CommandDispatcher,
    private val controller: AppController,
    private val statistics: UsageTracker,
    private val events: AppEvents,
) {
    private val flushed = AtomicBoolean(false)

    /** The window is shown: the first time it gets what was kept back for it; the tools are checked again. */
    fun activate() {
        if (flushed.compareAndSet(false, true)) {
            dispatcher.flushPending()
        }
        Signals.emit(events.shown)
        controller.fireEvent(UpdateTrigger.WINDOW_SHOWN)
    }

    /** The window is hidden: the usage log is written out. */
    fun deactivate() = statistics.setActive(false)

    /** The program is to close. */
    fun shutdown() = Signals.emit(events.closing)

    /** Opens [uri], a link to the program, as [UriRouter] reads it. */
    fun open(uri: String) = dispatcher.notifyUser(uri)

    /** Messages for the window. */
    fun outbox(): Publisher<OutgoingMessage> = dispatcher.getNotificationSubject()

    /** The answer to the window's command [request]. */
    fun respond(request: ObjectNode): ByteArray = dispatcher.handleCommand(request).toByteArray()

    fun resourceRequests(): Observable<OutgoingMessage> = dispatcher.getNotificationFlow()

    fun entryChanges(): Observable<Pair<String, ObjectNode>> = dispatcher.getSettingsFlow()
}
