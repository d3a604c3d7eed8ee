/*
 * Accepts a name only if every wrapped filter accepts it, stopping at the first rejection; with no
 * filters, every name passes.
 */
package com.jetbrains.toolbox

class AllOfFilter(private vararg val filters: ItemFilter) : ItemFilter() {
    override fun accepts(name: String): Boolean {
        for (filter in filters) {
            if (!filter.accepts(name)) {
                return false
            }
        }

        return true
    }
}
