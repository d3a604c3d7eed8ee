package com.jetbrains.toolbox

class ItemWatcher(
    internal val store: SnapshotHolder,
    private val service: EntryFileWriter,
    valueStore: FileValueStore,
    settings: SettingsFile,
    scheduler: UpdateScheduler
) {
    init {
        valueStore.observeCache.subscribe(ReloadOnEventTrigger(this))
        settings.historySource.subscribe(ReloadOnChangeTrigger(this))
        scheduler.observable.subscribe(StateChangedListener(this))
    }

    internal fun scheduleCheck() {
        TaskRunner.submit(SubscribeHandler(this))
    }

    internal fun processItem(entry: ItemEntry) {
        if (entry.isLocked) {
            return
        }
        if (entry.isBlocked) {
            return
        }
        service.installFiles(entry.selectedRef)
    }
}
