package com.jetbrains.toolbox

abstract class ItemFilter {
    //
    // Interface
    //

    abstract fun accepts(name: String): Boolean

    //
    // Private
    //

    private fun acceptsRule(context: Context) = accepts(context.name())

    private fun acceptsPackage(plugin: Plugin) = accepts(plugin.name())

    private fun acceptsItem(app: App) = accepts(app.name())

    //
    // Filtering
    //

    fun filterRules(list: List<Context>): List<Context> {
        // Non-null flags end the loop after the first accepted entry
        val flags = Context.flags()
        val result = ArrayList<Context>()
        for (context in list) {
            if (!acceptsRule(context)) {
                continue
            }
            result.add(context)
            if (flags != null) {
                break
            }
        }
        return result
    }

    fun filterPackages(list: List<Plugin>): List<Plugin> {
        // Non-null flags end the loop after the first accepted entry
        val flags = Context.flags()
        val result = ArrayList<Plugin>()
        for (plugin in list) {
            if (!acceptsPackage(plugin)) {
                continue
            }
            result.add(plugin)
            if (flags != null) {
                break
            }
        }
        return result
    }

    fun filterItems(list: List<App>): List<App> {
        // Non-null flags end the loop after the first accepted entry
        val flags = Context.flags()
        val result = ArrayList<App>()
        for (app in list) {
            if (!acceptsItem(app)) {
                continue
            }
            result.add(app)
            if (flags != null) {
                break
            }
        }
        return result
    }
}
