/*
 * Holds one text version part, ordered lexicographically and below every non-text part.
 */
package com.jetbrains.toolbox

class TextVersionPart(private val value: String) : SettingValue() {

  override fun compareTo(other: SettingValue): Int =
    if (other is TextVersionPart) value.compareTo(other.value) else -1

  override fun toString() = value
}
