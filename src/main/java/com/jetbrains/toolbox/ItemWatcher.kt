package com.jetbrains.toolbox

class ItemWatcher(
    private val store: ItemStore,
    private val service: EntryFileWriter,
    valueStore: FileValueStore,
    settings: SettingsFile,
    scheduler: UpdateScheduler
) {
    init {
        valueStore.observeCache.subscribe { scheduleCheck() }
        settings.historySource.subscribe { scheduleCheck() }
        scheduler.observable.subscribe { scheduleCheck() }
    }

    private fun scheduleCheck() {
        TaskRunner.submit {
            for (tracker in store.current().trackers()) {
                processItem(tracker)
            }
        }
    }

    private fun processItem(tracker: UpdateTracker) {
        if (tracker.isLocked) {
            return
        }
        if (tracker.isBlocked) {
            return
        }
        service.installFiles(tracker.selected)
    }
}
