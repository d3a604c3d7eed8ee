/*
 * When invoked, clears the settings section named after the owning project.
 */
package com.jetbrains.toolbox

internal class StateApplier(
    private val owner: Project
) : (SettingsStore2) -> Unit {

    override fun invoke(store: SettingsStore2) {
        store.clearSection(owner.name)
    }
}
