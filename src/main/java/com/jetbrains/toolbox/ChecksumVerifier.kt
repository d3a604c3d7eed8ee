package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

/** Wraps a catalog product as a ChecksumSource. */
fun ProductInfo.checksumSource(): ChecksumSource =
  CatalogChecksumSource(this)

/** Wraps a catalog patch as a ChecksumSource. */
fun SettingsHolder.asChecksumSource(): ChecksumSource =
  SettingsChecksumSource(this)

/** Wraps a JSON archive descriptor as a ChecksumSource. */
internal fun ObjectNode.sha(): ArchiveChecksumSource =
  ArchiveChecksumSource(this)

/** Reads the algorithm-value pairs listed in a JSON node. */
internal fun ObjectNode.hashEntriesFromJson(): List<AlgorithmValue> {
  val hashes = get("")
  return hashes?.map {
    AlgorithmValue(
      algorithm = it.get("").requireText(),
      value = it.get("").requireText()
    )
  } ?: emptyList()
}

private const val DIGEST_CHUNK = 1024 * 1024

internal fun verifySize(source: ChecksumSource, target: File) {
  val expected = source.size
  val actual = target.length()
  if (actual != expected) {
    fail("$expected$actual")
  }
}

/** Checks every digest with a supported algorithm; at least one must be present. */
internal fun verifyDigests(source: ChecksumSource, target: File) {
  var verified = false
  for (entry in source.entries) {
    val digestName = when (entry.algorithm) {
      "" -> ""
      "" -> ""
      else -> {
        Logger.info("${entry.algorithm}")
        continue
      }
    }
    verifyDigest(target, MessageDigest.getInstance(digestName), entry.value)
    verified = true
  }
  if (!verified) {
    fail("")
  }
}

private fun verifyDigest(file: File, digest: MessageDigest, expectedHex: String) {
  val computed = computeDigest(file, digest)
  if (!expectedHex.equals(computed, true)) {
    fail("$file$expectedHex$computed")
  }
  Logger.debug("$file$expectedHex$computed")
}

private fun computeDigest(file: File, digest: MessageDigest): String {
  if (!file.isFile) {
    fail("$file")
  }
  val buffer = ByteArray(DIGEST_CHUNK)
  file.inputStream().use { inputStream ->
    var bytesRead: Int
    while (buffer.let { bytesRead = inputStream.read(it); bytesRead > 0 }) {
      digest.update(buffer, 0, bytesRead)
    }
  }
  return digest.digest().toHexString()
}
