package com.jetbrains.toolbox

class TextVersionPart(private val value: String) : VersionPart() {

  override fun compareTo(other: VersionPart): Int =
    if (other is TextVersionPart) value.compareTo(other.value) else -1

  override fun toString() = value
}
