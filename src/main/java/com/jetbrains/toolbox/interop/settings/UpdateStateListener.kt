package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.ItemStore
import com.jetbrains.toolbox.ProjectManager
import com.jetbrains.toolbox.SizeTracker
import com.jetbrains.toolbox.SnapshotHolder
import com.jetbrains.toolbox.StateRequest

/**
 * Hands each model the snapshot service builds ([snapshots]) on: to the project [sources], to [projects] as the
 * installations to attach to projects, and to [sizes] as the installed tools whose other builds take disk space.
 */
internal class UpdateStateListener(
    private val sources: List<ItemStore>,
    private val snapshots: SnapshotHolder,
    private val projects: ProjectManager,
    private val sizes: SizeTracker,
) : (StateRequest) -> Unit {
    override fun invoke(trigger: StateRequest) {
        val model = snapshots.current()
        sources.forEach { it.submit(model) }
        projects.updateLocalEntries(model.entries.map { it.selectedRef })
        sizes.updateSizes(model.entries)
    }
}
