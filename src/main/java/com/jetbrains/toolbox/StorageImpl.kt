package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class StorageImpl(private val directory: File, valueStore: ValueStore) : ToolboxActionBaseWithFiles(valueStore) {
    companion object {
        private val strings3: Array<String> = FileCommandRunner.table
        fun tryExecute(file: File): Boolean = FileCommandRunner.instance.tryExecute(file)
    }

    init {
        Logger.trace(strings3[48] + directory)
        try {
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
        get() = strings3[20]

    override fun install(context: Context) {
        installPackage(context)
    }

    override fun installFrom(context: Context, dataContext: Context) {
        installPackage(context)
    }

    override fun prepare(context: Context) {}

    override fun uninstall(context: Context) {
        removeInstalled(context)
    }

    override fun update(context: Context) {
        val oldTargetLocation = loadText(context)
        val newTargetLocation = buildPath(context, getDisplayName(context))
        Logger.debug(strings3[54] + oldTargetLocation + strings3[19] + newTargetLocation)
        if (oldTargetLocation != newTargetLocation) {
            tryExecute(File(oldTargetLocation))
        }
        installPackage(context)
    }

    override fun getDisplayName(context: Context): String {
        val version = getInstalledVersion(context).abbreviate()
        val productDescriptor = context.app()
        val toolchain = productDescriptor.displayName
        return when {
            version.isNotEmpty() -> version
            context.tag == strings3[21] -> toolchain
            else ->
                "$toolchain ${productDescriptor.versionInfo.getVersionName()}"
        }
    }

    override fun buildPath(context: Context, version: String): String {
        val file = directory.resolveChild("$version${strings3[10]}")
        return file.absolutePath
    }

    private fun installPackage(context: Context) {
        if (!PlatformInfo2.isMac) {
            Logger.trace(strings3[27])
            return
        }
        if (context.app().settings.applicationType != strings3[52] && context.app().settings.applicationType != strings3[22]) {
            Logger.trace(strings3[42])
            return
        }

        val targetDirPath = context.installPath
        val appBundles = File(targetDirPath).listFiles(DirectoryPrefixFilter) ?: emptyArray()
        if (appBundles.size != 1) {
            Logger.trace(strings3[47] + appBundles.joinToString(strings3[18]) + strings3[45] + targetDirPath)
            fail(strings3[40] + targetDirPath)
        }
        val applicationBundlePath = appBundles[0]

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                fail(strings3[4] + directory)
            }
        }

        val targetLocation = saveText(context)

        Logger.trace(strings3[35] + applicationBundlePath)
        Logger.trace(strings3[12] + targetLocation)
        val tempDir = createTempDir()
        val tempAppBundleDir = File(tempDir.path).resolveChild(strings3[43])
        val appVersion = getInstalledVersion(context).abbreviate()
        val version = if (appVersion.isEmpty()) context.app().shortTitle else appVersion
        val errorMessagePrefix = "${strings3[7]}$version${strings3[46]}"

        val installDir = AppPaths.installRoot
        val installationScriptLocation = installDir.resolveChild(strings3[31]).resolveChild(strings3[0])
        if (!installationScriptLocation.isDirectory) {
            fail("${strings3[49]}${installationScriptLocation.absolutePath}")
        }
        try {
            ProcessTools.executeWithTimeout(
                File(strings3[38]),
                listOf(strings3[14], installationScriptLocation.absolutePath, tempAppBundleDir.absolutePath)
            )
        } catch (e: Throwable) {
            fail("$errorMessagePrefix${strings3[36]}${e.message}", e)
        }
        ProcessTools.executeWithTimeout(
                File(strings3[3]),
                listOf(strings3[13], "$tempAppBundleDir${strings3[51]}")
            )
        val iconsFolder = tempAppBundleDir.resolveChild(strings3[33])
        iconsFolder.mkdirs()
        val newBundleTemp = XmlConfigFiles.resolvePaths(applicationBundlePath)
        val iconPng = tempAppBundleDir.resolveChild(strings3[8])
        if (iconPng.exists())
            iconPng.delete()

        // copy an image file to use it for creating the bundle as an icon
        val icnsFile = File(newBundleTemp.iconFilePath)
        if (!icnsFile.isFile) {
            Logger.warn(strings3[41] + newBundleTemp.iconFilePath)
        } else {
            try {
                icnsFile.copyTo(
                    iconPng,
                    true
                )
            } catch (e: Throwable) {
                    Logger.warn(
                        strings3[44] + newBundleTemp.iconFilePath +
                            strings3[24] + iconPng
                    )
            }
        }

        val newBundle = BundleInfo(version,
            strings3[28] + Regex(strings3[25]).replace(context.app().shortTitle, ""), context.app().version, File(newBundleTemp.targetLocation).canonicalPath, strings3[30])
        Logger.debug(strings3[26] + newBundle.targetLocation + strings3[23] + newBundle.iconFilePath)
        XmlConfigFiles.saveEntry(tempAppBundleDir, newBundle)
        if (File(targetLocation).exists()) {
            // delete old app bundle
            if (!tryExecute(File(targetLocation))) {
                Logger.warn(strings3[9] + targetLocation)
            }
        }

        val errorMessagePrefix2 = "${strings3[1]}$targetLocation${strings3[16]}$applicationBundlePath"

        try {
            ProcessTools.executeWithTimeout(
                File(strings3[11]),
                listOf(tempAppBundleDir.canonicalPath, targetLocation)
            )
        } catch (e: Throwable) {
            fail("$errorMessagePrefix2${strings3[36]}${e.message}", e)
        }
    }

    private fun removeInstalled(context: Context) {
        val path = this.loadText(context)
        val appLocation = File(path)

        Logger.trace(strings3[2] + appLocation)
        if (appLocation.exists()) {
            if (!tryExecute(appLocation)) {
                fail(strings3[32] + appLocation + strings3[34])
            }
        }
    }
}
