package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.ProjectManager
import com.jetbrains.toolbox.SettingsStore2

/** Tells [projects] of each change of the settings (the previous and the new ones). */
internal class SourceSettingsListener(private val projects: ProjectManager) : (Pair<SettingsStore2, SettingsStore2>) -> Unit {
    override fun invoke(change: Pair<SettingsStore2, SettingsStore2>) {
        projects.onSettingsChanged(change.first, change.second)
    }
}
