/*
 * Caches binary payloads parsed from data strings, keyed by a hash of each full string. register
 * matches the text against a pattern: group 1 becomes the MIME type and group 2 is Base64-decoded
 * into bytes. It stores the payload once per key and returns that key, and getEntry later looks
 * the payload up with it. Both maps are concurrent, so several threads may register and look up at
 * the same time.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object KeyDecodeCache {
    private val strings: Array<String> = ArrayList<String>(6).also {
        unpack("", 24, 76, it)
        unpack("", 42, 55, it)
    }.toTypedArray()

    private fun xorDecode(key: Int, text: CharArray): String {
        for (i in text.indices) {
            val p = i % 7
            val pk = when (p) {
                0 -> 77
                1 -> 87
                2 -> 96
                3 -> 127
                4 -> 122
                5 -> 103
                else -> 125
            }
            val k = key xor pk
            text[i] = (text[i].code xor k).toChar()
        }
        return String(text).intern()
    }

    private fun s(text: String, key: Int): String {
        val chars = text.toCharArray()

        if (chars.size < 2) chars[0] = (chars[0].code xor 125).toChar()
        return xorDecode(key, chars)
    }

    // The blob holds length-prefixed chunks; each chunk is decoded into one string.
    private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
        var start = 0
        var length = firstLength
        while (true) {
            into.add(s(blob.substring(start, start + length), key))
            start += length
            if (start >= blob.length) return
            length = blob[start].code
            start++
        }
    }

    /**
     * Property initializers run in source order, so this line must come after the string table is
     * filled.
     */
    private val pattern = Pattern.compile(strings[0])
    private val decodedCache: MutableMap<String, String> = ConcurrentHashMap()
    private val entryCache: MutableMap<String, Payload> = ConcurrentHashMap()

    internal fun getEntry(key: String): Payload? = entryCache[key]

    fun register(data: String): String {
        if (data.isEmpty()) return ""
        val key = cacheKey(data)
        // A key that is already cached skips the regex and Base64 work. Text that does not match
        // stores nothing, so getEntry returns null for that key.
        if (!entryCache.containsKey(key)) {
            val m = pattern.matcher(data)
            if (m.matches()) {
                val bytes = Base64.getDecoder().decode(m.group(2))
                val mimeType = m.group(1)
                entryCache[key] = Payload(bytes, mimeType)
            }
        }
        return key
    }

    /**
     * The data string is used both as the map key and as the hash input. Repeated data reuses the
     * digest already stored.
     */
    private fun cacheKey(key: String): String = decodedCache.computeIfAbsent(key, HashKeyFunction(key))
}
