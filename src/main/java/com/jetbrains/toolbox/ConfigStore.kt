package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Makes the update state of this program ([UpdateState]) that [UpdateManager] shows: the release to update to, and
 * the details [ItemWriter] writes of it.
 */
interface ConfigStore {
    /** What is known of each release, as the window lists it. */
    val configs: Map<App, List<Any?>>

    /** The settings the state is made for. */
    val rootSettings: SettingsStore2

    /** The releases [items] that can be installed, with the one [root] names as current ([ItemMapWriter]). */
    fun writeEntries(root: ObjectNode, items: List<App>): ObjectNode

    /** The update state as it is now. */
    fun create(): UpdateState
}
