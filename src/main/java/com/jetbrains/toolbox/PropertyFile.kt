/*
 * Keeps the lines of a property file in one mutable list that every setter edits in place and that
 * toString and save write back out. Lookups trim each line and match it by prefix; the prefixes
 * and log texts come from a string table that the companion builds once. setProperty and
 * removeProperty delete every line with the matching key prefix through removeMatching, and
 * setProperty then appends a single new line. merge applies another file's first entry and
 * properties through the same setters, and save rereads the target so that an unchanged file is
 * not rewritten.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class PropertyFile internal constructor(private val lines: MutableList<String>) {

    /**
     * Lines are trimmed before the test, so indented lines match too, but a value can keep a space
     * that follows the prefix: with prefix "a=", the line "  a= x " yields " x".
     */
    fun valuesWithPrefix(prefix: String) = lines.map(String::trim).filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }
    val firstEntry get() = valuesWithPrefix(strings[31]).firstOrNull()?.trim()

    // Reads the size from the first entry and converts it, including its unit suffix, to megabytes.
    val sizeMb: Int? get() {
        val size = firstEntry
        // The number is multiplied in Long before dividing, and integer division truncates: 2048
        // with multiplier 1024 gives 2, but 1000 with multiplier 1024 gives 0.
        return if (size != null) {
            val sizePattern = Regex(strings[30], RegexOption.IGNORE_CASE)
            val sizeMatch = sizePattern.matchEntire(size)
            if (sizeMatch == null) {
                Logger.info(strings[10] + size + strings[27] + sizePattern.pattern + '\'')
                return null
            } else {
                // Groups 1 and 2 are read with !!, so the pattern must define both groups and both
                // must take part in every match.
                val unit = sizeMatch.groups[2]!!
                val multiplier = when {
                    unit.value.equals("", ignoreCase = true) -> 1024L
                    unit.value.equals("", ignoreCase = true) -> 1048576L
                    unit.value.equals("", ignoreCase = true) -> 1073741824L
                    else -> 1L
                }
                val number = sizeMatch.groups[1]!!
                (number.value.toLong() * multiplier / 1048576).toInt()
            }
        } else {
            null
        }
    }

    fun setFirstEntry(value: String) {
        val trimmedValue = value.trim()
        // A blank value is only logged and leaves the lines unchanged.
        if (trimmedValue.isEmpty()) {
            Logger.info(strings[12])
        } else {
            Logger.debug(strings[13] + trimmedValue)
            val prefix = strings[31]
            val idx = lines.indexOfFirst {
                it.trim().startsWith(prefix)
            }
            if (idx >= 0) {
                lines[idx] = prefix + trimmedValue
            } else {
                // With no existing entry, the new line is inserted at index 0 rather than
                // appended.
                lines.add(0, prefix + trimmedValue)
            }
        }
    }

    fun setProperty(key: String, value: String) {
        Logger.debug(strings[7] + key + strings[1] + value + '\'')
        // Removing before adding leaves one line per key and moves that key to the end of the
        // list.
        removeMatching(strings[23] + key + "=")
        lines.add(strings[23] + key + "=" + value)
    }

    fun removeProperty(key: String) {
        Logger.debug(strings[24] + key + '\'')
        removeMatching(strings[23] + key + "=")
    }

    fun getProperty(key: String) =
        valuesWithPrefix(strings[23] + key + "=").firstOrNull()?.trim()

    val properties: List<Pair<String, String>>
        get() = valuesWithPrefix(strings[23])
            .filter { it.contains('=') }
            .map {
                // Splits at the first '=', so "k=a=b" gives ("k", "a=b").
                it.substringBefore('=') to it.substringAfter('=')
            }

    fun removeMatching(prefix: String) {
        // PrefixPredicate trims each line, which matches the trimmed matching used by
        // valuesWithPrefix.
        lines.removeIf(PrefixPredicate<String>(prefix))
    }

    fun merge(source: PropertyFile) {
        source.firstEntry?.let {
            setFirstEntry(it)
        }
        // Each source property goes through setProperty, so it replaces any line with the same key
        // here.
        source.properties.forEach {
            setProperty(it.first, it.second)
        }
        // Any source line that passes the skip test is appended untrimmed, with no check for
        // duplicates.
        source.lines.forEach {
            if (it.isBlank() || it.startsWith(strings[28]) || it.startsWith(strings[4]) || it.trim().startsWith("")) {
                return@forEach
            }
            lines.add(it)
        }
    }

    fun save(target: File) {
        val destination = try {
            // FACTORY.parse drops blank lines, so a list that holds blank lines never equals the
            // reread one and is always written.
            if (target.exists()) FACTORY.parseFile(target) else null
        } catch (e: Throwable) {
            // An unreadable file is treated as if it did not exist
            null
        }
        // Skipping identical content leaves the file untouched.
        if (destination?.lines == lines) {
            Logger.trace(strings[22] + target + strings[3])
            return
        }
        Logger.debug(
            strings[15]
                    + target
                    + strings[26]
                    + strings[9]
                    + (destination?.toString() ?: strings[18])
                    + "\n"
                    + strings[16]
                    + this.toString()
                    + "\n"
                    + strings[20])
        // Uses the same charset call that parseFile uses to read.
        target.writeText(toString(), PlatformInfo2.getCharset())
    }

    override fun toString() = lines.joinToString("", transform = NewlineAppender)

    companion object {
        // strings is declared before FACTORY, so the table is ready before any instance can use
        // it.
        private val strings = unpackStrings()
        val FACTORY = PropertyFileFactory()

        // Builds the string table from two packed blobs of length-prefixed segments.
        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(32)
            // The second blob continues at the slot the first returns; all segments must fit the
            // 32 slots.
            val count = unpack("", 5, 82, table, 0)
            unpack("", 15, 25, table, count)
            return table as Array<String>
        }

        // Decodes each segment of the blob into the table; returns the next free slot.
        private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            // The first segment's length comes from the parameter, and each later length is the
            // code of the char just before that segment; for example, with firstLength 5, the char
            // at index 5 gives the length of the segment that starts at index 6.
            while (true) {
                table[count++] = decode(key, mask(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                length = blob[index].code
                index++
            }
        }

        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Only a one-char segment gets this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Char i is XORed with key xor a step chosen by i % 7, so char 7 reuses the step
                // of char 0.
                val step = when (i % 7) {
                    0 -> 42
                    1 -> 18
                    2 -> 1
                    3 -> 8
                    4 -> 90
                    5 -> 2
                    else -> 24
                }
                chars[i] = (chars[i].code xor (key xor step)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
