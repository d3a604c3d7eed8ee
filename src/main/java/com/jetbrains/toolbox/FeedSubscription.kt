package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * The update state of this program ([ConfigStore]): its releases in the catalog [config] ([UpdateManager.checker]
 * names them), the newest one this machine meets the requirements of ([environment]) and that is newer than the
 * running [version], and the releases with what [environment] finds missing for each.
 */
class FeedSubscription(
    private val config: AppConfig,
    private val settings: SettingsFile,
    private val environment: SettingsSnapshot,
    private val version: String,
) : ConfigStore {
    override val configs: Map<App, List<Any?>>
        get() = releases().associateWith { environment.filterKeys(it) }

    override val rootSettings: SettingsStore2
        get() = settings.currentState()

    override fun writeEntries(root: ObjectNode, items: List<App>): ObjectNode = buildObject(ItemMapWriter(SettingsStore2(root), items))

    override fun create(): UpdateState {
        val releases = releases()
        val update = releases
            .filter { environment.filterKeys(it).isEmpty() && VersionPath(it.version) > VersionPath(version) }
            .maxByOrNull { VersionPath(it.version) }
        return UpdateState(true, update, buildObject(ItemWriter(this, update, releases)))
    }

    private fun releases(): List<App> = config.products.filter { UpdateManager.checker.matchesTarget(it.name) }
}
