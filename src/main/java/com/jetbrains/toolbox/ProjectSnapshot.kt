/*
 * ProjectSnapshot pairs a list of projects with a modification timestamp and gives the pair value
 * semantics. equals and hashCode both consider both fields. toString places two entries from a
 * four-slot string table around the fields. The companion fills that table with the same
 * length-prefixed unpacking and positional XOR as Project, using its own keys and masks.
 */
package com.jetbrains.toolbox

class ProjectSnapshot(val projects: List<Project>, val lastModified: Long) {

    companion object {
        private val strings: Array<String> = unpackStrings()

        // Decodes the string table from two packed segments of length-prefixed entries.
        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // The two segments together must fit into these four slots.
            val table = arrayOfNulls<String>(4)
            val count = unpackSegment("", 75, 40, table, 0)
            unpackSegment("", 15, 44, table, count)
            return table as Array<String>
        }

        /**
         * The format matches Project: the first length is passed in, and every later length is a
         * one-char prefix.
         */
        private fun unpackSegment(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var index = 0
            var length = firstLength
            while (true) {
                table[count++] = decode(key, packed.substring(index, index + length))
                index += length
                // The loop returns the next free slot once an entry ends at or past the end of the
                // packed text.
                if (index >= packed.length) return count
                length = packed[index].code
                index++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A single-char chunk is XORed with 0x7a before the positional masks are applied.
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 60
                    1 -> 112
                    2 -> 117
                    3 -> 46
                    4 -> 41
                    5 -> 87
                    else -> 122
                }
                // The effective mask is key xor mask, so the same position decodes differently
                // under the two keys 40 and 44.
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        // Comparing classes rather than using is means only exact ProjectSnapshot instances can be
        // equal.
        if (javaClass != other?.javaClass) return false

        other as ProjectSnapshot

        // List equality checks the projects in order, using Project's generated equals.
        if (projects != other.projects) return false
        if (lastModified != other.lastModified) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash combines the same two fields that equals compares, so equal snapshots hash
        // alike.
        var result = projects.hashCode()
        result = 31 * result + lastModified.hashCode()
        return result
    }

    override fun toString(): String = StringBuilder().apply {
        append(strings[3])
        append(projects)
        append(strings[2])
        append(lastModified)
        append("")
    }.toString()
}
