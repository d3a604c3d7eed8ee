package com.jetbrains.toolbox

abstract class ItemFilter {
    //
    // Interface
    //

    abstract fun accepts(name: String): Boolean

    //
    // Private
    //

    private fun acceptsRule(context: Context) = accepts(context.name)

    private fun acceptsPackage(plugin: Plugin) = accepts(plugin.userName)

    private fun acceptsItem(app: App) = accepts(app.name)

    //
    // Filtering
    //

    fun filterRules(list: List<Context>): List<Context> {
        val result = ArrayList<Context>()
        for (context in list) {
            if (!acceptsRule(context)) {
                continue
            }
            result.add(context)
        }
        return result
    }

    fun filterPackages(list: List<Plugin>): List<Plugin> {
        val result = ArrayList<Plugin>()
        for (plugin in list) {
            if (!acceptsPackage(plugin)) {
                continue
            }
            result.add(plugin)
        }
        return result
    }

    fun filterItems(list: List<App>): List<App> {
        val result = ArrayList<App>()
        for (app in list) {
            if (!acceptsItem(app)) {
                continue
            }
            result.add(app)
        }
        return result
    }
}
