/*
 * Chooses a Notifier for the current platform and exposes a tag taken from a string table decoded
 * on load. Platforms are checked in the order Linux, Windows, Mac, and any other platform falls
 * back to TinylogSink. Only the Windows notifier receives the cleanup handler.
 */
package com.jetbrains.toolbox

object LoggerFactory {
    // Strings are kept enciphered and decoded once on load.
    private val strings = Array(2) { "" }.also { table ->
        var index = 0
        val data = ""
        val length = data.length
        // The table has a single part: the loop ends as soon as the position reaches the end, and
        // every chunk is decoded with key 61.
        var chunk = '\u0011'.code
        var pos = -1
        while (true) {
            pos++
            table[index++] = decode(61, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) break
            chunk = data[pos].code
        }
    }

    fun createNotifier(handler: CleanupHandler): Notifier {
        return when {
            PlatformInfo2.isLinux -> DBusNotifier()
            PlatformInfo2.isWindows -> ForwardingNotifier(handler)
            PlatformInfo2.isMac -> NativeNotifier()
            else -> TinylogSink()
        }
    }
    /**
     * Read from the first table entry on each access.
     */
    val tag: String get() = strings[0]

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x28).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 6
                1 -> 91
                2 -> 69
                3 -> 83
                4 -> 35
                5 -> 35
                else -> 40
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
