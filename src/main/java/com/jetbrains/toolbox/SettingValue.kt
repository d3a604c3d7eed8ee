package com.jetbrains.toolbox

/**
 * One part of a [VersionPath]: a number or a word; numbers sort after words.
 */
abstract class SettingValue : Comparable<SettingValue> {
    companion object {
        fun parse(part: String): SettingValue = VersionPartParser().parse(part)
    }
}
