package com.jetbrains.toolbox

/**
 * One part of a [VersionPath]: a number or a word; numbers sort after words.
 */
abstract class VersionPart : Comparable<VersionPart> {
    companion object {
        fun parse(part: String): VersionPart = VersionPartParser().parse(part)
    }
}
