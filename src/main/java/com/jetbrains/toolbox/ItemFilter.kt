/*
 * Base for name-based filters: subclasses supply accepts, and the three filter methods apply it to
 * contexts, plugins and apps. Each filter method builds a new list of the accepted elements in
 * their input order and leaves the input list unchanged.
 */
package com.jetbrains.toolbox

abstract class ItemFilter {
    //
    // Interface
    //

    abstract fun accepts(name: String): Boolean

    //
    // Private
    //

    private fun acceptsInstallation(context: Context) = accepts(context.name)

    /**
     * Plugins are judged by their application type rather than by a name.
     */
    private fun acceptsPlugin(plugin: Plugin) = accepts(plugin.applicationType)

    private fun acceptsApp(app: App) = accepts(app.name)

    //
    // Filtering
    //

    fun filterRules(list: List<Context>): List<Context> {
        val result = ArrayList<Context>()
        for (context in list) {
            if (!acceptsInstallation(context)) {
                continue
            }
            result.add(context)
        }
        return result
    }

    fun filterPackages(list: List<Plugin>): List<Plugin> {
        val result = ArrayList<Plugin>()
        for (plugin in list) {
            if (!acceptsPlugin(plugin)) {
                continue
            }
            result.add(plugin)
        }
        return result
    }

    fun filterItems(list: List<App>): List<App> {
        val result = ArrayList<App>()
        for (app in list) {
            if (!acceptsApp(app)) {
                continue
            }
            result.add(app)
        }
        return result
    }
}
