/*
 * Keeps one generated entry per installed app inside `directory`, named from the app's display
 * name through buildPath. Construction passes each regular file matching FilePrefixFilter to
 * tryExecute. install, installFrom and update all run installPackage, which builds a bundle in a
 * temp directory with external processes and XmlConfigFiles, then copies it to the path from
 * saveText. update compares the loadText path with a freshly built one and passes the old file to
 * tryExecute when they differ, while uninstall fails if tryExecute rejects the stored path.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class StorageImpl(private val directory: File, valueStore: ValueStore) : ToolboxActionBaseWithFiles(valueStore) {
    companion object {
        /**
         * Every message, process path and argument here is looked up by index in
         * FileCommandRunner.table, so the indexes must stay aligned with that table.
         */
        private val strings: Array<String> = FileCommandRunner.table
        fun tryExecute(file: File): Boolean = FileCommandRunner.instance.tryExecute(file)
    }

    init {
        Logger.trace(strings[48] + directory)
        try {
            // A null listing becomes an empty array, and any throwable from listing or tryExecute
            // is only logged, so construction never fails from this sweep.
            val filesToDelete = directory.listFiles(FilePrefixFilter) ?: emptyArray()
            for (file in filesToDelete) {
                if (file.isFile) {
                    tryExecute(file)
                }
            }
        } catch (e: Throwable) {
            Logger.info(e)
        }
    }

    override val name: String
        get() = strings[20]

    override fun install(context: Context) {
        installPackage(context)
    }

    override fun installFrom(context: Context, from: Context) {
        installPackage(context)
    }

    override fun prepare(context: Context) {}

    override fun uninstall(context: Context) {
        removeInstalled(context)
    }

    override fun update(context: Context) {
        val oldTargetLocation = loadText(context)
        val newTargetLocation = buildPath(context, getDisplayName(context))
        Logger.debug(strings[54] + oldTargetLocation + strings[19] + newTargetLocation)
        if (oldTargetLocation != newTargetLocation) {
            // Unlike uninstall, a false result from tryExecute is ignored here, and installPackage
            // still runs.
            tryExecute(File(oldTargetLocation))
        }
        installPackage(context)
    }

    override fun getDisplayName(context: Context): String {
        val version = getInstalledVersion(context).abbreviate()
        val app = context.app()
        val displayName = app.displayName
        // Priority: a non-empty abbreviated installed version wins; otherwise the display name
        // alone when tag matches strings[21]; otherwise, for example, display name "X" and version
        // name "2" give "X 2".
        return when {
            version.isNotEmpty() -> version
            context.tag == strings[21] -> displayName
            else ->
                "$displayName ${app.versionInfo.getVersionName()}"
        }
    }

    override fun buildPath(context: Context, version: String): String {
        // context is unused, so two contexts with the same display name resolve to the same file.
        val file = directory.resolveChild("$version${strings[10]}")
        return file.absolutePath
    }

    private fun installPackage(context: Context) {
        // Non-Mac platforms and other application types return after only a trace, so install and
        // update finish without creating a bundle.
        if (!PlatformInfo2.isMac) {
            Logger.trace(strings[27])
            return
        }
        if (context.app().settings.applicationType != strings[52] && context.app().settings.applicationType != strings[22]) {
            Logger.trace(strings[42])
            return
        }

        val targetDirPath = context.installPath
        val appBundles = File(targetDirPath).listFiles(DirectoryPrefixFilter) ?: emptyArray()
        // Exactly one matching entry is required; with zero or several entries, fail is called
        // before appBundles[0] is read.
        if (appBundles.size != 1) {
            Logger.trace(strings[47] + appBundles.joinToString(strings[18]) + strings[45] + targetDirPath)
            fail(strings[40] + targetDirPath)
        }
        val applicationBundlePath = appBundles[0]

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                fail(strings[4] + directory)
            }
        }

        // This value is both the copy destination at the end and the file handed to tryExecute
        // beforehand.
        val targetLocation = saveText(context)

        Logger.trace(strings[35] + applicationBundlePath)
        Logger.trace(strings[12] + targetLocation)
        val tempDir = createTempDir()
        val tempAppBundleDir = File(tempDir.path).resolveChild(strings[43])
        val appVersion = getInstalledVersion(context).abbreviate()
        // When the abbreviated installed version is empty, the app's shortTitle names the bundle
        // instead.
        val version = if (appVersion.isEmpty()) context.app().shortTitle else appVersion
        val errorMessagePrefix = "${strings[7]}$version${strings[46]}"

        val installDir = AppPaths.installRoot
        val installationScriptLocation = installDir.resolveChild(strings[31]).resolveChild(strings[0])
        if (!installationScriptLocation.isDirectory) {
            fail("${strings[49]}${installationScriptLocation.absolutePath}")
        }
        try {
            // Errors from this process are wrapped by fail, but the next call at 118 is unwrapped,
            // so its exceptions propagate as thrown.
            ProcessTools.executeWithTimeout(
                File(strings[38]),
                listOf(strings[14], installationScriptLocation.absolutePath, tempAppBundleDir.absolutePath)
            )
        } catch (e: Throwable) {
            fail("$errorMessagePrefix${strings[36]}${e.message}", e)
        }
        ProcessTools.executeWithTimeout(
                File(strings[3]),
                listOf(strings[13], "$tempAppBundleDir${strings[51]}")
            )
        val iconsFolder = tempAppBundleDir.resolveChild(strings[33])
        iconsFolder.mkdirs()
        val sourceBundle = XmlConfigFiles.resolvePaths(applicationBundlePath)
        val iconPng = tempAppBundleDir.resolveChild(strings[8])
        if (iconPng.exists())
            iconPng.delete()

        // copy an image file to use it for creating the bundle as an icon
        val icnsFile = File(sourceBundle.iconFilePath)
        // A missing or uncopyable icon only logs a warning, and the bundle is still built; the
        // copy overwrites iconPng.
        if (!icnsFile.isFile) {
            Logger.warn(strings[41] + sourceBundle.iconFilePath)
        } else {
            try {
                icnsFile.copyTo(
                    iconPng,
                    true
                )
            } catch (e: Throwable) {
                    Logger.warn(
                        strings[44] + sourceBundle.iconFilePath +
                            strings[24] + iconPng
                    )
            }
        }

        // The name is strings[28] followed by shortTitle with every match of the strings[25] regex
        // removed, and the target location is canonicalized from the source bundle's config.
        val newBundle = BundleInfo(version,
            strings[28] + Regex(strings[25]).replace(context.app().shortTitle, ""), context.app().version, File(sourceBundle.targetLocation).canonicalPath, strings[30])
        Logger.debug(strings[26] + newBundle.targetLocation + strings[23] + newBundle.iconFilePath)
        XmlConfigFiles.saveEntry(tempAppBundleDir, newBundle)
        if (File(targetLocation).exists()) {
            // delete old app bundle
            if (!tryExecute(File(targetLocation))) {
                Logger.warn(strings[9] + targetLocation)
            }
        }

        val errorMessagePrefix2 = "${strings[1]}$targetLocation${strings[16]}$applicationBundlePath"

        try {
            // The external process receives the temp bundle's canonical path and targetLocation,
            // and any failure names both paths through errorMessagePrefix2.
            ProcessTools.executeWithTimeout(
                File(strings[11]),
                listOf(tempAppBundleDir.canonicalPath, targetLocation)
            )
        } catch (e: Throwable) {
            fail("$errorMessagePrefix2${strings[36]}${e.message}", e)
        }
    }

    private fun removeInstalled(context: Context) {
        val path = this.loadText(context)
        val appLocation = File(path)

        Logger.trace(strings[2] + appLocation)
        // A stored path that no longer exists is skipped silently; fail is called only when it
        // exists and tryExecute returns false.
        if (appLocation.exists()) {
            if (!tryExecute(appLocation)) {
                fail(strings[32] + appLocation + strings[34])
            }
        }
    }
}
