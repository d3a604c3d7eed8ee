package com.jetbrains.toolbox

/**
 * Points the two path properties of a tool at [basePath] (each with its own suffix, as
 * [InstallPaths.resolveCommonPath] reads them), or drops them when no base path is given.
 */
internal class SetBuildAction(private val basePath: String?) : (PropertyFile) -> Unit {
    override fun invoke(p1: PropertyFile) {
        val (sourceKey, targetKey) = Installer.pathKeys
        if (basePath.isNullOrEmpty()) {
            p1.removeProperty(sourceKey)
            p1.removeProperty(targetKey)
        } else {
            val (sourcePath, targetPath) = InstallPaths.commonPaths(basePath)
            p1.setProperty(sourceKey, sourcePath)
            p1.setProperty(targetKey, targetPath)
        }
    }
}
