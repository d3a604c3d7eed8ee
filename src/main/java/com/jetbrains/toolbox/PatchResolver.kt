package com.jetbrains.toolbox

/**
 * Looks up, per application type, the cheapest chain of patches that leads from a local
 * item to a requested build. Each application type gets its own [ApplicationPatchGraph].
 */
class PatchResolver(
    private val localItems: List<Context>,
    private val patches: List<Plugin>,
) {
    private val appliers: MutableMap<String, ApplicationPatchGraph> = LinkedHashMap()

    init {
        for (item in localItems) {
            val s = item.applicationType
            if (!appliers.containsKey(s)) {
                appliers.put(s, ApplicationPatchGraph(s, localItems, patches))
            }
        }
    }

    fun resolve(app: App): ItemBundle? {
        return appliers.get(app.name)?.resolve(app)
    }
}
