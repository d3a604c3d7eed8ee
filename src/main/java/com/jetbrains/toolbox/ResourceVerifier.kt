package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

/** Validates that downloaded files match their expected size and digests. */
object ResourceVerifier {

  fun verifyFile(source: ChecksumSource, target: File) {
    verifySize(source, target)
    verifyDigests(source, target)
  }

  fun verifyFileDescriptor(node: ObjectNode, target: File) {
    verifyFile(node.sha(), target)
  }

  /** True when at least one digest appears in both sources. */
  fun sharesEntry(a: ProductInfo, b: ProductInfo): Boolean {
    val leftEntries = a.checksumSource().entries
    val rightEntries = b.checksumSource().entries
    for (left in leftEntries) {
      for (right in rightEntries) {
        if (left == right) return true
      }
    }
    return false
  }
}
