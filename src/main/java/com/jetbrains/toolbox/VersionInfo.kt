/*
 * Wraps a Jackson ObjectNode of version data and reads a build number and a version name from two
 * of its fields. Ordering uses the build number only, while equality and hashing compare the whole
 * node. So two instances with the same build number can still be unequal.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Only entries 2 and 3 are read below, as the field names for the version name and the build
 * number.
 */
private val strings: Array<String> = decodeStringTable(
    4,
    0x54,
    intArrayOf(39, 86, 77, 49, 117, 50, 84),
    Triple("", 77, 10),
    Triple("", 4, 29)
)

// Decodes the obfuscated string table: each segment is a run of length-prefixed chunks XOR-ed with a rotating key
private fun decodeStringTable(size: Int, mask: Int, shifts: IntArray, vararg segments: Triple<String, Int, Int>): Array<String> {
    val result = arrayOfNulls<String>(size)
    var count = 0
    for ((data, firstLength, key) in segments) {
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            val chars = data.substring(pos, pos + length).toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor shifts[index % 7])).toChar()
            }
            result[count++] = String(chars).intern()
            pos += length
            if (pos >= data.length) break
            length = data[pos].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

class VersionInfo(private val version: ObjectNode) {

    /**
     * Any build number of zero or below counts as having none.
     */
    fun hasBuildNumber(): Boolean {
        return getBuildNumber() > 0
    }

    fun raw(): ObjectNode = version

    fun getBuildNumber(): Int = version.get(strings[3]).optInt()

    fun number(): Int = getBuildNumber()

    fun getVersionName(): String = version.get(strings[2]).optString()

    /**
     * Strict comparison: equal build numbers, such as 5 and 5, give false in both directions.
     */
    fun isOlderThan(other: VersionInfo): Boolean {
        return getBuildNumber() < other.getBuildNumber()
    }

    /**
     * Needs the exact same class and an equal node, which is stricter than the build-number test
     * in isOlderThan.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VersionInfo

        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        return version.hashCode()
    }
}
