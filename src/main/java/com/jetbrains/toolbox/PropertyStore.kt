package com.jetbrains.toolbox

import java.util.prefs.Preferences

/**
 * Small values kept for the user outside the settings file, in the user's preferences of the Java runtime
 * (the registry on Windows, a file in the home directory elsewhere), under a node path and a key.
 */
object PropertyStore {
    private fun node(path: String): Preferences = Preferences.userRoot().node(path)

    /** The value of [key] under [path] ("" for the top node), or null when none was stored. */
    fun load(path: String, key: String): String? = node(path).get(key, null)

    fun store(path: String, key: String, value: String) {
        node(path).run {
            put(key, value)
            flush()
        }
    }

    /** Stores [value] under [key] in the top node. */
    fun save(key: String, value: String) = store("", key, value)

    /** Drops [key] from the top node. */
    fun remove(key: String) {
        node("").run {
            remove(key)
            flush()
        }
    }
}
