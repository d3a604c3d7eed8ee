package com.jetbrains.toolbox

class ForwardingNotifier(private val service: CleanupHandler) : Notifier {
    override fun notifyInfo(text: String) {
        service.messages().post(text)
    }

    override fun notifyError(text: String) {
        this.service.messages().post(text)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun setProgress(progress: Long) {
    }

    override fun handleEvent(event: LogEvent) {
    }
}
