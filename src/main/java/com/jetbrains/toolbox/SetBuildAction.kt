package com.jetbrains.toolbox

/**
 * Points the two path properties of a tool at [basePath] (each with its own suffix, as
 * [InstallPaths.resolveCommonPath] reads them), or drops them when no base path is given.
 */
internal class SetBuildAction(private val basePath: String?) : (PropertyFile) -> Unit {
    override fun invoke(properties: PropertyFile) {
        val (sourceKey, targetKey) = Installer.pathKeys
        if (basePath.isNullOrEmpty()) {
            properties.removeProperty(sourceKey)
            properties.removeProperty(targetKey)
        } else {
            val (sourcePath, targetPath) = InstallPaths.commonPaths(basePath)
            properties.setProperty(sourceKey, sourcePath)
            properties.setProperty(targetKey, targetPath)
        }
    }
}
