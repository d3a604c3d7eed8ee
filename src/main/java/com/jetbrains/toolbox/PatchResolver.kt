package com.jetbrains.toolbox

/**
 * Looks up, per application type, the cheapest chain of patches that leads from a local
 * item to a requested build. Each application type gets its own [ApplicationPatchGraph].
 */
class PatchResolver(
    private val localItems: List<Context>,
    private val patches: List<Plugin>,
) {
    private val graphs: MutableMap<String, ApplicationPatchGraph> = LinkedHashMap()

    init {
        for (item in localItems) {
            val type = item.applicationType
            if (!graphs.containsKey(type)) {
                graphs.put(type, ApplicationPatchGraph(type, localItems, patches))
            }
        }
    }

    fun resolve(app: App): ItemBundle? {
        return graphs.get(app.name)?.resolve(app)
    }
}
