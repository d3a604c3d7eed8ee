package com.jetbrains.toolbox

/**
 * Writes [version] as the first entry of a tool's properties.
 */
internal class SetVersionAction(private val version: String) : (PropertyFile) -> Unit {
    override fun invoke(properties: PropertyFile) {
        properties.setFirstEntry(version)
    }
}
