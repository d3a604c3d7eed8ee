package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class BuildVersion(
  val version: String,
  val vcs: VcsType = VcsType.Git,
) {

  companion object {

    private val strings: Array<String> = decodeStrings()

    private val defaultInstance = BuildVersion(
      version = "",
    )

    val default: BuildVersion
      get() = defaultInstance

    // The class strings are stored encoded and are decoded once when the class is loaded.
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(17)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 50
      var position = -1
      var key = 80
      var secondBlock = false
      while (true) {
        position++
        decoded[count++] = decode(key, toChars(packed.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        if (secondBlock) break
        secondBlock = true
        packed = ""
        packedLength = packed.length
        chunkLength = 5
        position = -1
        key = 63
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x43).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 79
          1 -> 122
          2 -> 27
          3 -> 26
          4 -> 111
          5 -> 20
          else -> 67
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  fun createProvider(): ObjectNode =
    buildObject(PropertiesWriter(this))

  /**
   * Check whether this version is "compatible" with the specified one.
   */
  fun isCompatibleWith(other: BuildVersion): Boolean {
    if (vcs != other.vcs) return false

    val thisFields = VersionFields(version)
    val otherFields = VersionFields(other.version)

    // Host and port must be the same.
    if (thisFields.host() != otherFields.host()) return false
    if (thisFields.port() != otherFields.port()) return false

    val thisPath = thisFields.path() ?: ""
    val otherPath = otherFields.path() ?: ""

    val thisPathAdjusted = thisPath.let { if (it.endsWith("")) it else it + "" }
    val otherPathAdjusted = otherPath.let { if (it.endsWith("")) it else it + "" }

    if (vcs == VcsType.Git && thisFields.host() == strings[6]) {
      // For this host a known path suffix is cut off before the paths are compared.
      val thisPathWithoutDevVersion =
        if (thisPathAdjusted.endsWith(strings[11]))
          thisPathAdjusted.substring(0, thisPathAdjusted.length - 5) + ""
        else
          thisPathAdjusted
      val otherPathWithoutDevVersion =
        if (otherPathAdjusted.endsWith(strings[7]))
          otherPathAdjusted.substring(0, otherPathAdjusted.length - 5) + ""
        else
          otherPathAdjusted
      if (thisPathWithoutDevVersion != otherPathWithoutDevVersion) {
        return false // paths differ.
      }

      if (thisFields.protocol() != otherFields.protocol()) {
        // Different protocols are compatible only when both belong to this group.
        val compatibleProtocols = setOf(strings[12], strings[10], strings[14], "")
        if (thisFields.protocol() !in compatibleProtocols
          || otherFields.protocol() !in compatibleProtocols
        ) {
          return false // protocols differ in an incompatible way
        }
      }
      return true // all the checks are done

    } else {
      if (thisPathAdjusted != otherPathAdjusted) return false // paths differ.
      if (thisFields.protocol() != otherFields.protocol()) {
        // An empty protocol is compatible with two specific protocols, in either direction.
        if (thisFields.protocol() == "" && (otherFields.protocol() == strings[4] ||
              otherFields.protocol() == strings[15])
        ) {
          return true
        }
        if ((thisFields.protocol() == strings[4] || thisFields.protocol() == strings[15]) &&
          otherFields.protocol() == ""
        ) {
          return true
        }
        return false  // protocols differ in an incompatible way
      }
      return true // all the checks are done
    }
  }

  override fun toString(): String =
    strings[9] +
      version +
      strings[2] +
      vcs + ""

  override fun hashCode() = 31 * version.hashCode() + vcs.hashCode()

  override fun equals(other: Any?) = when {
    this === other -> true
    other is BuildVersion -> {
      this.version == other.version && this.vcs == other.vcs
    }
    else -> false
  }
}
