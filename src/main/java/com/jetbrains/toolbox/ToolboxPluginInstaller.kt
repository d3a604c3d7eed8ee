/*
 * Sets up a tool's settings backup for a context and the directories its config points at.
 * Installation picks the backup from an existing file, a previous context, another installed
 * candidate or the configured source path, and otherwise falls back to a clean install through the
 * Backups companion. resolveState and resolveResult choose or create a per-provider base
 * directory, record it in the variables and merge properties into the file there. resolveState
 * also copies and creates the product's listed directories under rootPath. Messages and keys come
 * from stringTable, which is filled once when the companion initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ToolboxPluginInstaller(private val context: PluginContext, private val storage: PluginStorage) : ToolboxActionBase() {
    override val name: String
        get() = stringTable[49]

    /**
     * Fresh install: there is no previous context, so both steps receive null for it.
     */
    override fun install(context: Context) {
        installFromCandidates(context, null)
        Backups.install(context, null)
    }

    override fun installFrom(new: Context, old: Context) {
        installFromCandidates(new, old)
        Backups.install(new, old)
    }

    /**
     * The temp directory is removed first, then the backup file.
     */
    override fun prepare(context: Context) = removeDirectory(context).also { removeArchive(context) }

    override fun uninstall(context: Context) = Unit

    /**
     * Passes true to updateConfig; install paths instead call it through installFromCandidates
     * without that argument.
     */
    override fun update(context: Context) {
        Backups.updateConfig(context, true)
    }

    override fun resolveState(
        phase: InstallerContext,
        provider: Context,
        config: ChannelConfig,
        rootPath: File
    ): ChannelConfig {
        val info = config.productInfo
        val result = when {
            // A base path already stored under baseName is reused and the config is returned
            // unchanged, so repeated calls do not create new directories.
            InstallPaths.baseName in config.variables -> File(config.variables.getValue(InstallPaths.baseName) as String).let { path -> config to path }
            else -> {
                // Otherwise the base directory is rootPath's child named from the provider id plus
                // a fixed suffix, seeded with the backup file when one exists.
                val baseDir = rootPath.resolveChild("${provider.id}${stringTable[8]}")

                InstallPaths.getBackupFile(provider).takeIf(File::exists)?.copyTo(baseDir)

                // When the product names an environment variable, it and baseName both point at
                // the same base directory.
                val envName = config.productInfo?.vmoptionsEnvironmentVariable
                (if (envName != null) config.withVariables(envName to baseDir.absolutePath) else config)
                    .withVariables(InstallPaths.baseName to baseDir.absolutePath)
                    .let { it to baseDir }
            }
        }
        val (newConfig, newPath) = result
        // The property file is only loaded and saved when the config carries product info.
        if (info != null) {
            val props = PropertyFile.FACTORY.load(newPath)
            for (name in info.directoriesToCopy) {
                // findFile tries the property value first, then the app's own file; if both yield
                // nothing, resolution fails with the provider's install path in the message.
                val file: File = findFile(provider, props, name) ?: fail("${stringTable[59]}$name${stringTable[0]}${provider.installPath}")
                if (!file.exists())
                    fail("${stringTable[47]}$file${stringTable[22]}")
                Logger.trace("${config.name}${stringTable[38]}$file${stringTable[1]}$rootPath")
                // Each directory is copied under rootPath, and its property is rewritten to the
                // copy's relative path.
                val destDir = rootPath.resolveChild(name)
                file.copyRecursively(destDir)
                props.setProperty(name, destDir.toRelativePath())
            }
            // Directories to create start empty and are recorded the same way as copied ones.
            for (key in info.directoriesToCreate) {
                val dir = rootPath.resolveChild(key)
                dir.mkdirs()
                props.setProperty(key, dir.toRelativePath())
            }
            // This key points at the same child directory that onState later reads from.
            props.setProperty(stringTable[28], rootPath.resolveChild(stringTable[39]).toRelativePath())
            // Extra content is parsed as property text and merged after the directory entries.
            if(info.additionalVmoptionsContent.isNotEmpty())
                props.merge(PropertyFile.FACTORY.parse(info.additionalVmoptionsContent))
            props.save(newPath)
        }
        return newConfig
    }

    override fun resolveResult(
        phase: InstallerContext,
        provider: Context,
        config: ChannelConfig,
        locator: ResourceLocator,
        rootPath: File
    ): ResourceLocator = locator.takeIf { it.key.isNotEmpty() }?.let { entry ->
        val result = when {
            InstallPaths.baseName in entry.variables -> File(entry.variables.getValue(InstallPaths.baseName) as String).let { loc -> entry to loc }
            else -> {
                val baseDir = rootPath.resolveChild("${provider.id}${stringTable[57]}")

                InstallPaths.getBackupFile(provider).takeIf(File::exists)?.copyTo(baseDir)

                val info = config.productInfo
                val envName = info?.vmoptionsEnvironmentVariable
                (if (envName != null) entry.withVariables(envName to baseDir.absolutePath) else entry)
                    .withVariables(InstallPaths.baseName to baseDir.absolutePath)
                    .let { it to baseDir }
            }
        }
        val (newEntry, newPath) = result
        PropertyFile.FACTORY.load(newPath).run {
            // The locator's key is parsed as property text and merged into the file at the chosen
            // path.
            merge(PropertyFile.FACTORY.parse(entry.key))
            save(newPath)
        }

        newEntry
    } ?: locator

    override fun onState(
        phase: InstallerContext,
        provider: Context,
        config: ChannelConfig,
        rootPath: File
    ) {
        // The file read here sits inside the child directory recorded by resolveState; each line
        // is trimmed and prefixed with the config name before tracing.
        val input = rootPath.resolveChild(stringTable[39]).resolveChild(stringTable[60])
        Logger.debug("${input.name}${stringTable[51]}")
        if (input.exists()) input.readLines().map { "${config.name}${stringTable[13]}${it.trim()}" }.forEach(Logger::trace)
        Logger.debug("${input.name}${stringTable[40]}")
    }

    fun installFromCandidates(target: Context, old: Context?) {
        // Nothing happens when the app has no icon; resolveSourcePath would otherwise fail on the
        // same value.
        target.app().icon ?: return
        copyFilesFrom(target.installPath)
        prepareDirectory(target)
        val backup = InstallPaths.getBackupFile(target)

        try {
            when {
                // Order of preference: keep an existing backup, take the old context's, then the
                // first candidate with a backup, then the source path if it exists, else a clean
                // install.
                backup.exists() -> Logger.trace("${stringTable[62]}$backup")
                old != null && InstallPaths.getBackupFile(old).exists() -> replaceWith(old, target)
                else -> findCandidates(target).firstOrNull { candidate ->
                    InstallPaths.getBackupFile(candidate).exists()
                }?.let { candidate -> replaceWith(candidate, target) }
                    ?: resolveSourcePath(target)?.takeIf { path -> File(path).exists() }?.let { path ->
                        installFromPath(path, target)
                    } ?: Backups.cleanInstall(target)
            }
        } finally {
            // Runs even when selection throws, but only updates the config if a backup file exists
            // by then.
            if (backup.exists()) {
                Backups.updateConfig(target)
            }
        }
    }

    private fun resolveSourcePath(context: Context): String? =
        (context.app().icon ?: fail(stringTable[24])).configPath.takeIf(String::isNotEmpty)?.sanitizeString()

    private fun findCandidates(context: Context): List<Context> = storage.getInstalled()
        .filter { it.id == context.id && !it.isSameAs(context) }
        .let { this.context.entryFor(context.id).reorder(it) }

    private fun copyFilesFrom(path: String) {
        // Windows only: each matching file in the subdirectory is moved to its name without
        // extension, so "a.b" becomes "a"; a failed move is logged and the rest continue.
        if (PlatformInfo2.isWindows) with(File(path, stringTable[34])) {
            listFiles(FileSuffixFilter)?.forEach {
                File(this, it.nameWithoutExtension).let { destination ->
                    Logger.info("${stringTable[11]}$it${stringTable[15]}$destination")
                    try {
                        it.moveFile(destination)
                    } catch (err: Throwable) {
                        Logger.warn(err, "${stringTable[68]}$it${stringTable[36]}$destination")
                    }
                }
            }
        }
    }

    /**
     * Copies the old backup onto the new one; a failed copy falls back to a clean install and
     * stops.
     */
    fun replaceWith(old: Context, new: Context) {
        val backup = InstallPaths.getBackupFile(new)
        val oldBackup = InstallPaths.getBackupFile(old)
        val rootName = oldBackup.readText(PlatformInfo2.getCharset())
        val newVersion = new.app().icon ?: run {
            Logger.info(stringTable[29])
            return
        }
        val oldVersion = old.app().icon ?: run {
            Logger.info(stringTable[41])
            return
        }

        if (!oldBackup.exists()) {
            Logger.info("${stringTable[71]}$oldBackup")
            return
        }

        try {
            oldBackup.copyTo(backup)
            Logger.debug("${stringTable[4]}$oldBackup${stringTable[50]}$backup")
        } catch (err: Throwable) {
            Logger.warn(err, "${stringTable[55]}$oldBackup${stringTable[65]}$backup${stringTable[2]}")
            Backups.cleanInstall(new)
            return
        }

        // When the labels differ, the copied backup is migrated from the old label to the new. A
        // failed merge triggers a clean install, and the file is then re-read so that an
        // unreadable result fails.
        if (!(oldVersion.label == newVersion.label)) {
            Logger.debug("${stringTable[27]}$backup")
            Logger.debug("${stringTable[56]}$rootName${stringTable[12]}")
            Logger.debug("${stringTable[33]}${oldVersion.label}${stringTable[18]}")
            Logger.debug("${stringTable[66]}${newVersion.label}${stringTable[18]}")

            try {
                Backups.mergeConfig(backup, oldVersion.label, newVersion.label)
            } catch (err: Throwable) {
                Logger.warn(
                    err,
                    "${stringTable[10]}$backup${stringTable[58]}${oldVersion.label}${stringTable[53]}${newVersion.label}${stringTable[64]}${err.message}"
                )
                Backups.cleanInstall(new)
            }

            try {
                backup.readText(PlatformInfo2.getCharset())
            } catch (err: Throwable) {
                fail("${stringTable[25]}${stringTable[30]}${err.message}", err)
            }
        }
    }

    fun installFromPath(path: String, context: Context) {
        val backup = InstallPaths.getBackupFile(context)

        // Deleting first leaves no existing target for the copy; a failed copy falls back to a
        // clean install.
        backup.delete()

        Logger.debug("${stringTable[44]}$path${stringTable[48]}$backup")
        try {
            File(path).copyTo(backup)
        } catch (err: Throwable) {
            Logger.warn(err, "${stringTable[46]}$path${stringTable[65]}$backup${stringTable[54]}${err.message}${stringTable[21]}")
            Backups.cleanInstall(context)
        }
    }

    fun prepareDirectory(context: Context) {
        val path = resolveSourcePath(context)?.takeIf(String::isNotEmpty) ?: return
        val file = File(path).takeIf(File::exists) ?: return
        // A marker file next to the source path shows it has already been prepared
        val marker = file.parentFile.resolveChild(stringTable[63]).also {
            if (it.exists()) {
                Logger.trace("${stringTable[61]}$it${stringTable[37]}")
                return
            }
        }

        try {
            // The marker is written before migrating, so later calls skip this step.
            marker.writeText("")
        } catch (err: Throwable) {
            Logger.warn(err, "${stringTable[9]}${err.message}")
        }

        try {
            InstallPaths.withSession(file, PathMigrationFunctions)
        } catch (err: Throwable) {
            Logger.warn(err, "${stringTable[6]}$path${stringTable[69]}${err.message}")
            // Removing the marker on failure lets the next call retry the migration.
            marker.delete()
        }
    }

    fun removeArchive(context: Context) {
        val backup = InstallPaths.getBackupFile(context)
        // Only a regular file is deleted; a directory at that path is left alone.
        if (backup.isFile) {
            backup.delete()
        }
    }

    fun removeDirectory(context: Context) = InstallPaths.getTempFile(context).run {
        if (exists()) {
            deleteRecursively()
        }
    }

    fun findFile(context: Context, props: PropertyFile, property: String): File? {
        // A property value is used even if that path does not exist; the fallback is returned only
        // when it exists.
        return props.getProperty(property)?.let { File(it) } ?: context.app().icon
            ?.resolveFile(property)?.takeIf(File::exists)
    }

    /**
     * Companion that holds the string table and also acts as the ToolInstaller behind install,
     * cleanInstall, updateConfig and mergeConfig.
     */
    companion object Backups : ToolInstaller() {

        // Packed string constants of this class, decoded once at class initialization
        private val stringTable: Array<String> = decodeTable()

        private fun decodeTable(): Array<String> {
            // The 72 slots are filled by two blocks, and the second starts at the index where the
            // first stopped.
            val table = arrayOfNulls<String>(72)
            var index = 0
            index = decodeBlock("", '\u0010'.code, 124, table, index)
            decodeBlock("", '\u0014'.code, 122, table, index)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each entry is preceded by a char holding its length, except the first one
        private fun decodeBlock(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            // Starting at -1 makes the first entry begin at 0; after each entry, position lands on
            // the next length char, and the increment steps past it.
            var position = -1
            while (true) {
                position++
                table[index++] = decode(key, unmask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) return index
                length = packed[position].code
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                // Each char is XORed with the key combined with a mask that repeats every 7
                // indices.
                val mask = when (j % 7) {
                    0 -> 46
                    1 -> 47
                    2 -> 23
                    3 -> 110
                    4 -> 6
                    5 -> 102
                    else -> 4
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            // Interned, so each decoded entry is shared with equal string constants.
            return String(chars).intern()
        }
    }
}
