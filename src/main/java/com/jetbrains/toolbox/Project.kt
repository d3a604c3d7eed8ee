/*
 * Project is a mutable record of one project's identity, location, modification time, child
 * entries and tags. Its companion fills a string table once when the class initializes. That table
 * supplies the default title and the separator used by toString. snapshot turns the fields into a
 * JSON object node, and toString builds on that snapshot. addChild and addTag skip values that are
 * already present, so both lists behave as ordered sets. copy() gives a duplicate whose lists can
 * change independently of the original.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant

/**
 * Equality and hashCode come from every constructor property, including the mutable lists, so
 * adding a child changes both.
 */
data class Project(val id: String, val name: String, val path: String, val lastModified: Instant, val url: String = "", val vendor: String = "", var title: String = strings[17], val children: MutableList<ProductEntry> = mutableListOf(), val tags: MutableList<BuildVersion> = mutableListOf(), var settings: ObjectNode = buildObject(), var enabled: Boolean = false) {


    companion object {

        private val strings: Array<String> = unpackStrings()

        /**
         * Orders projects from the oldest lastModified to the newest, and equal instants compare
         * as 0.
         */
        internal val projectComparator: Comparator<Project> = Comparator { first, second ->
            first.lastModified.compareTo(second.lastModified)
        }

        // Decodes the string table from two packed segments of length-prefixed entries.
        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // The two segments together may yield at most 27 entries, otherwise the store throws.
            val table = arrayOfNulls<String>(27)
            // The second segment continues writing at the slot where the first one stopped.
            val count = unpackSegment("", 11, 50, table, 0)
            unpackSegment("", 9, 55, table, count)
            return table as Array<String>
        }

        private fun unpackSegment(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var index = 0
            var length = firstLength
            while (true) {
                table[count++] = decode(key, packed.substring(index, index + length))
                index += length
                // The loop ends only when an entry ends at or past the last char.
                if (index >= packed.length) return count
                length = packed[index].code
                index++
            }
        }

        /**
         * Each char is XORed with key xor a mask chosen by position % 7, so positions 0 and 7
         * share the mask 4.
         */
        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 4
                    1 -> 95
                    2 -> 107
                    3 -> 108
                    4 -> 15
                    5 -> 24
                    else -> 97
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    //region Public API
    // Builds a snapshot of this project.
    fun snapshot() = buildObject {
        add("id", jsonValue(this@Project.id))
        add("name", jsonValue(this@Project.name))
        add("path", jsonValue(this@Project.path))
        add("settings", this@Project.settings)
        add("lastModified", jsonValue(this@Project.lastModified))
        add("url", jsonValue(this@Project.url))
        add("vendor", jsonValue(this@Project.vendor))
        add("title", jsonValue(this@Project.title))
        add("children", toJsonArray().apply { this@Project.children.forEach { add(it.payload) } })
        add("enabled", jsonValue(this@Project.enabled))
    }

    /**
     * Merging goes through addChild, so entries already present are skipped.
     */
    fun addChildrenFrom(other: Project) = other.children.forEach {
        addChild(it)
    }

    fun clearChildren() {
        children.clear()
    }

    fun addChild(entry: ProductEntry) {
        // contains uses equals and scans the list linearly.
        if (!children.contains(entry)) {
            children.add(entry)
        }
    }

    fun addTag(tag: BuildVersion) {
        if (!tags.contains(tag)) tags.add(tag)
    }

    override fun toString(): String =
        StringBuilder().apply {
            append(snapshot().toString())
            // The payloads end up twice in the output, once inside the snapshot and once after
            // this separator.
            append(strings[18])
            append(children.map { it.payload })
        }.toString()

    /**
     * Only the two lists are new. Their entries and the settings node are shared with this
     * project.
     */
    fun copy(): Project = copy(children = children.toMutableList(), tags = tags.toMutableList())
    //endregion
}
