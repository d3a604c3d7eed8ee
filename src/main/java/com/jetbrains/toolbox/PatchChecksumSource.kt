package com.jetbrains.toolbox

/** The size and digests of a patch entry, read from its JSON. */
class PatchChecksumSource(private val entry: Patch) : ChecksumSource {
  override val entries: List<AlgorithmValue>
    get() = entry.json.hashEntriesFromJson()

  override val size: Long
    get() = entry.size
}
