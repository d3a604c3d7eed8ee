/*
 * Implements Notifier by publishing info and error text alike, with nothing to tell them apart,
 * through the wrapped CleanupHandler's messages().
 */
package com.jetbrains.toolbox

class ForwardingNotifier(private val service: CleanupHandler) : Notifier {
    override fun showInfo(text: String) {
        service.messages().publish(text)
    }

    override fun showError(text: String) {
        service.messages().publish(text)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun sendValue(value: Long) {
    }

    override fun reportProgress(event: LogEvent) {
    }
}
