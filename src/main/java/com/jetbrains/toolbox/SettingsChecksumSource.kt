package com.jetbrains.toolbox

/** The size and digests of a patch entry, read from its JSON. */
class SettingsChecksumSource(private val entry: SettingsHolder) : ChecksumSource {
  override val entries: List<AlgorithmValue>
    get() = entry.json.hashEntriesFromJson()

  override val size: Long
    get() = entry.size
}
