package com.jetbrains.toolbox

import com.a.a.c.j.fR

 class ArchiveChecksumSource(private val archive: fR) : ChecksumSource {
  override val entries: List<AlgorithmValue>
    get() = archive.hashEntriesFromJson()

  override val size: Long
    get() = archive.a("").asLong(0L)
}
