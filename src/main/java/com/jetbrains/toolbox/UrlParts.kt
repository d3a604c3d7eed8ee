package com.jetbrains.toolbox

import java.net.URI

object UrlParts {
    fun filterByTag(contexts: List<Context>, tag: String): List<Context> {
        val result = ArrayList<Context>()
        for (context in contexts) {
            if (context.app().tags.any { tag.equals(it, ignoreCase = true) }) {
                result.add(context)
            }
        }
        return result
    }

    fun extractHost(url: String): String {
        val uri = try {
            URI(url.trim())
        } catch (t: Throwable) {
            fail(strings[8] + strings[4] + t.message, t)
        }
        val host: String = uri.host.orEmpty()
        return host.split("")[0]
    }

    /**
     * Extracts the first path segment from the given URL string.
     *
     * @param url the URL to parse
     * @return the first segment of the path, or an empty string if there is none
     */
    fun extractFirstPathSegment(url: String): String {
        val uri = try {
            URI(url.trim())
        } catch (t: Throwable) {
            fail(strings[5] + strings[3] + t.message, t)
        }
        val path: String = uri.path
        val segments = path.split("")
        // index0 is empty, index1 is our first part
        return if (segments.size > 1) segments[1] else ""
    }

    // Scrambled string table, unpacked once when the object is first used
    private val strings: Array<String>

    init {
        val table = arrayOfNulls<String>(10)
        val index = unpack(table, 0, "", '\u0005', 125)
        unpack(table, index, "", '\u0018', 40)
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>
    }

    private fun unpack(table: Array<String?>, start: Int, packed: String, firstLength: Char, key: Int): Int {
        var index = start
        var length = firstLength.code
        var pos = 0
        while (true) {
            table[index++] = decode(key, toChars(packed.substring(pos, pos + length)))
            pos += length
            if (pos >= packed.length) break
            length = packed[pos].code
            pos++
        }
        return index
    }

    private fun toChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x71).toChar()
        }
        return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
        for (i in cs.indices) {
            val mask = when (i % 7) {
                0 -> 34
                1 -> 81
                2 -> 120
                3 -> 11
                4 -> 127
                5 -> 73
                else -> 113
            }
            cs[i] = (cs[i].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
