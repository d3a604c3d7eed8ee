package com.jetbrains.toolbox

/** The expected size and digests of a downloaded file. */
interface ChecksumSource {
  val entries: List<AlgorithmValue>

  val size: Long
}
