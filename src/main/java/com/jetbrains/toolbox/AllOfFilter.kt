package com.jetbrains.toolbox

class AllOfFilter(private vararg val filters: ItemFilter) : ItemFilter() {
    override fun accepts(name: String): Boolean {
        // Non-null flags end the loop after its first pass
        val flags = Context.flags()
        for (filter in filters) {
            if (!filter.accepts(name)) {
                return false
            }

            if (flags != null) {
                break
            }
        }

        return true
    }
}
