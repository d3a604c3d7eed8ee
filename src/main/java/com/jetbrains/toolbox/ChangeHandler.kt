package com.jetbrains.toolbox

/**
 * Change handler that forwards reload
 */
internal class ChangeHandler(
    private val listeners: TrustStore
) : Function1<Pair<SettingsStore2, SettingsStore2>, Unit> {

    override fun invoke(p1: Pair<SettingsStore2, SettingsStore2>) {

        listeners.reload()
    }
}
