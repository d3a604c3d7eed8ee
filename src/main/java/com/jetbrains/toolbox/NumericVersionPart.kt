/*
 * Holds one integer version part, ordered by value and above every non-numeric part.
 */
package com.jetbrains.toolbox

class NumericVersionPart(private val value: Int) : SettingValue() {

  override fun compareTo(other: SettingValue): Int =
    if (other is NumericVersionPart) value.compareTo(other.value) else 1

  override fun toString() = value.toString()
}
