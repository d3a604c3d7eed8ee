/*
 * Exposes a JSON archive node as a ChecksumSource, re-reading digest entries and size from the
 * node on every access.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

 class ArchiveChecksumSource(private val archive: ObjectNode) : ChecksumSource {
  override val entries: List<AlgorithmValue>
    get() = archive.hashEntriesFromJson()

  override val size: Long
    get() = archive.get("").asLong(0L)
}
