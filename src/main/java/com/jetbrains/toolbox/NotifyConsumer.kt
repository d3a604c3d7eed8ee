package com.jetbrains.toolbox

/**
 * Adds an entry for the captured context to the settings store.
 */
internal class NotifyConsumer(private val owner: Context) : (SettingsStore2) -> Unit {

  override fun invoke(store: SettingsStore2) {
    apply(store)
  }

  fun apply(store: SettingsStore2) {
    store.addEntry(owner.id, owner.channel)
  }
}
