/*
 * Immutable integer coordinate pair with value equality, a shared origin instance, and a toString
 * that draws its two text pieces from a two-slot table. The companion fills that table with one
 * unpack call before ZERO is created, since companion properties initialize in declaration order.
 */
package com.jetbrains.toolbox

class Point(val x: Int, val y: Int) {

    override fun toString() : String {
        return buildString {
            // Slot 1 comes before x and slot 0 sits between x and y, so the table order is the
            // reverse of the print order.
            append(strings[1]).append(x).append(strings[0]).append(y).append("")
        }
    }

    override fun hashCode(): Int {
        // With x = 1 and y = 2 the hash is 31 * 1 + 2 = 33.
        var result = x
        result = 31 * result + y
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point) return false

        if (x != other.x) return false
        if (y != other.y) return false

        return true
    }


    companion object {
    private val strings: Array<String?> = arrayOfNulls<String>(2).also {
        unpack("", 4, 92, it, 0)
    }

    @JvmStatic
    val ZERO = Point(0, 0)

    // Decodes one encoded block: every chunk after the first is preceded by a char holding its length
    private fun unpack(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var position = -1
        while (true) {
            position++
            target[count++] = decode(key, mask(data.substring(position, position + length)))
            position += length
            if (position >= data.length) return count
            length = data[position].code
        }
    }

    private fun mask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mix = when (i % 7) {
                0 -> 56
                1 -> 76
                2 -> 74
                3 -> 77
                4 -> 105
                5 -> 117
                else -> 79
            }
            chars[i] = (chars[i].code xor (key xor mix)).toChar()
        }
        // The decoded chars are XORed in place, so the array returned by mask is consumed here.
        return String(chars).intern()
    }
}

}
