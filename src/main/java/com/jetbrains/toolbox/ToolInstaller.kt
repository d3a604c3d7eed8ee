/*
 * Maintains a tool's local property file, which is the backup file from InstallPaths. install
 * seeds a temp data directory by copying an existing one, either the new version's temp directory
 * or the app icon's data directory. It records that directory as the data-dir property in a
 * session on the backup file, or clears the property, and then calls updateConfig. updateConfig
 * strips the icon's names and runs verifyConfig, which may take the target first entry, sets one
 * property and drops stale path properties. mergeConfig folds an imported config into the file
 * before the same verification.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.InstallPaths.getBackupFile
import com.jetbrains.toolbox.InstallPaths.getTempFile
import com.jetbrains.toolbox.InstallPaths.withSession
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

open class ToolInstaller {
    // String table, decoded once when the object is initialized.
    private val strings: Array<String> = run {
        // Every log message in this class reads from this table by index, so the table is filled
        // before any method runs.
        val result = arrayOfNulls<String>(41)
        var count = 0
        var data = ""
        var length = "".length
        var chunkLength = 13
        var index = -1
        var key = 127
        var secondPart = false
        // Each pass decodes chunkLength characters after index into the next slot. The character
        // just after the chunk gives the next chunk length. When the data runs out, the loop
        // switches once to the second data with its own key and starting length, and stops after
        // that.
        while (true) {
            index++
            val chunk = data.substring(index, index + chunkLength)
            result[count++] = decode(key, prepareChars(chunk))
            index += chunkLength
            if (index < length) {
                chunkLength = data[index].code
                continue
            }
            if (secondPart) break
            data = ""
            length = "".length
            chunkLength = 4
            index = -1
            key = 19
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    fun install(currentVersion: Context, newVersion: Context? = null) {
        val tempDir = getTempFile(currentVersion)
        // The temp directory is seeded only when it does not already exist as a directory. If no
        // source is found, nothing is created and the property is cleared below.
        if (!tempDir.isDirectory) {
            findDirectory(currentVersion, newVersion)?.apply {
                // Files.createDirectory throws if the path already exists or its parent is
                // missing. The copy then fills the new empty directory, with overwrite enabled.
                Files.createDirectory(tempDir.toPath())
                copyRecursively(tempDir, true)
            }
        }

        // This is checked again because the seeding above may not have produced the directory.
        if (tempDir.isDirectory) {
            withSession(getBackupFile(currentVersion)) { it.dataDir = tempDir }
        } else {
            withSession(getBackupFile(currentVersion)) { it.dataDir = null }
        }
        updateConfig(currentVersion)
    }

    /**
     * The new version's temp directory is tried before the icon's data directory. Null candidates
     * and paths that are not directories are skipped.
     */
    private fun findDirectory(currentVersion: Context, newVersion: Context?): File? =
        sequenceOf(newVersion?.let { getTempFile(it) }, currentVersion.app().icon?.dataDir)
            .filterNotNull().find { it.isDirectory }?.also { Logger.debug("${strings[17]}$it") }

    /**
     * This throws if the app has no icon. useImportedSize is passed on as mergeSize, which forces
     * a save even when nothing else changed.
     */
    fun updateConfig(currentVersion: Context, useImportedSize: Boolean = false) {
        val local = currentVersion.app().icon!!
        val bkUpFile = getBackupFile(currentVersion)
        removeEntries(bkUpFile, local.names)
        verifyConfig(bkUpFile, local.label, useImportedSize)
    }

    fun cleanInstall(currentVersion: Context) {
        val local = currentVersion.app().icon!!
        val bkUpFile = getBackupFile(currentVersion)
        val label = local.label
        Logger.debug("${strings[10]}$bkUpFile${strings[37]}${strings[13]}$label${strings[30]}")
        // The backup file is overwritten with just the label text, which discards every earlier
        // local line before the normal update pass.
        bkUpFile.writeText(label, PlatformInfo2.getCharset())
        updateConfig(currentVersion)
    }

    /**
     * Merge existing local config (bkUpFile) with the imported config:
     * lines that came from the base config are dropped unless they are imported,
     * imported lines missing from the base config are added,
     * and the local first entry and selected properties are kept.
     */
    fun mergeConfig(bkUpFile: File, baseConfig: String, importedConfig: String) {
        val localConfigContent = bkUpFile.readText(PlatformInfo2.getCharset())
        val localConfigProps = PropertyFile.FACTORY.parse(localConfigContent)
        val baseConfigLines =
            baseConfig.lines().map(String::trim).filter(String::isNotBlank)
        val baseConfigProps = PropertyFile.FACTORY.parse(baseConfig)
        val importedConfigLines =
            importedConfig.lines().map(String::trim).filter(String::isNotBlank)

        // A non-blank local line is dropped only when its trimmed text is a base line but not an
        // imported one. Example: with base lines a=1 and b=2 and imported lines a=1 and c=3, local
        // b=2 is dropped, a=1 stays, and c=3 is added by the merge below.
        localConfigContent.lines()
            .filterNot { it.isNotBlank() && it.trim() in baseConfigLines && it.trim() !in importedConfigLines }
            .toList().let(PropertyFile.FACTORY::fromLines) // filtered local config properties
            .apply {
                // put absent properties to filtered local config properties
                merge(
                    importedConfigLines.filterNot {
                        it in baseConfigLines
                    }.toList()
                        .let(PropertyFile.FACTORY::fromLines)
                )
            }.apply properties@{
                // The local first entry is put back only when it differs from the base config's
                // first entry.
                localConfigProps.firstEntry?.also {
                    if (it != baseConfigProps.firstEntry.orEmpty()) {
                        setFirstEntry(it)
                    }
                }
                // These four properties are copied back from the original local file when present
                // there, overriding values that came from the imported lines.
                arrayOf(strings[27], strings[40], strings[22], strings[20])
                    .forEach { name -> localConfigProps.getProperty(name)?.also { value -> this@properties.setProperty(name, value) } }
            }.save(bkUpFile)

        // Verification targets the imported config, so its first entry and size decide what is
        // kept.
        verifyConfig(bkUpFile, importedConfig)
    }

    /**
     * Read properties from bkUpFile, remove every entry listed in @param data and save the file.
     */
    fun removeEntries(bkUpFile: File, data: List<String>) {
        // The file is rewritten even when data is empty.
        PropertyFile.FACTORY.parseFile(bkUpFile).apply {

            data.forEach { entryLabel ->
                removeProperty(entryLabel)
            }

        }.save(bkUpFile)
    }

    fun verifyConfig(
        bkUpFile: File,
        data: String,
        mergeSize: Boolean = false
    ) {
        // A missing file is only logged and is not created.
        if (!bkUpFile.exists()) {
            Logger.warn("${strings[12]}$bkUpFile")
        } else {
            val target = PropertyFile.FACTORY.parse(data)
            val bkUpFileProps = PropertyFile.FACTORY.parseFile(bkUpFile)

            val label = target.firstEntry
            val sizeMb = target.sizeMb

            // The target needs both a first entry and a size; otherwise only a warning is logged
            // and the file stays untouched.
            if (label != null && sizeMb != null) {
                var changed = mergeSize
                val sizeMbKeep = bkUpFileProps.sizeMb
                // Example: a stored size of 512 with a target of 1024 takes the target's first
                // entry, while a stored size of 2048 keeps the local one. An absent stored size
                // always takes the target's entry.
                if (sizeMbKeep == null) {
                    Logger.info("${strings[33]}$bkUpFile${strings[7]}$label")
                    bkUpFileProps.setFirstEntry(label)
                    changed = true
                } else if (sizeMbKeep < sizeMb) {
                    Logger.info("${strings[28]}$sizeMbKeep${strings[16]}$sizeMb${strings[38]}$label${strings[34]}$bkUpFile")
                    bkUpFileProps.setFirstEntry(label)
                    changed = true
                }

                if (bkUpFileProps.getProperty(strings[23]) != strings[15]) {
                    Logger.debug("${strings[31]}$bkUpFile")
                    bkUpFileProps.setProperty(strings[19], strings[39])
                    changed = true
                }
                val userDir = AppPaths.userDir.canonicalPath
                // Remove path properties that point to missing locations inside the user directory
                arrayOf(strings[8], strings[4], strings[5], strings[35])
                    .forEach { key ->
                        bkUpFileProps.getProperty(key)?.let { bkUpFileEntry ->
                            val value = File(bkUpFileEntry)
                            // A path is removed only if it no longer exists and its canonical form
                            // starts with the user directory's canonical path, so missing paths
                            // elsewhere are kept.
                            if (!value.exists() && value.canonicalPath.startsWith(userDir)) {
                                Logger.trace("$key=${value.canonicalPath}${strings[3]}")
                                bkUpFileProps.removeProperty(key)
                                changed = true
                            }
                        }
                    }
                // The file is saved only when something changed or mergeSize asked for it.
                if (changed) {
                    Logger.debug("${strings[36]}$bkUpFile")
                    bkUpFileProps.save(bkUpFile)
                }
            } else {
                Logger.warn("${strings[18]}$bkUpFile")
            }
        }
    }

    /** The directory the tool keeps its data in, under the property its descriptor names it by. */
    private var PropertyFile.dataDir: File?
        get() = getProperty(InstallLocations.dataDirKey)?.let(::File)
        set(value) = if (value == null) removeProperty(InstallLocations.dataDirKey) else setProperty(InstallLocations.dataDirKey, value.toRelativePath())

    /**
     * A chunk shorter than two characters has its one character XORed with 0x74 before decoding.
     */
    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x74).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key combined with a mask picked by its position modulo 7, so
     * the pattern repeats every seven characters. Example: position 9 gives 9 % 7 = 2, which
     * selects mask 125.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 43
                1 -> 90
                2 -> 125
                3 -> 77
                4 -> 102
                5 -> 30
                else -> 116
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
