/*
 * Reads XML settings files that a product keeps under its installation or settings folders and
 * turns the entry paths they list into Project records. loadProjects finds candidate directories
 * through listInstallDirs, collects the xml files one folder below each, and hands each file to
 * loadItems. loadItems parses the file, gathers each entry path with an optional backup node list,
 * then resolves that path on disk, dates it through resolveTimestamp and reads its name,
 * description and repository from the project's config folder. Every tag, attribute and path
 * segment is read by fixed index from the strings table, which the companion object fills once
 * when the class loads. Parse errors and per-entry errors are logged and only shorten the result.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

internal class ObfuscatedDecoder {

    /**
     * Any Throwable, including a missing or malformed file, is logged at debug level and becomes
     * null, which loadItems treats as no projects.
     */
    private fun loadDocument(xml: File): Document? {
        Logger.debug(strings[51] + xml)
        return try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
        } catch (t: Throwable) {
            Logger.debug(t, strings[7] + xml)
            null
        }
    }

    /**
     * A null or empty suffix gives an empty string; otherwise two table segments and
     * settings.version are joined under the suffix as an absolute path.
     */
    private fun resolveDirectory(settings: SettingsStore, suffix: String?): String =
        suffix?.takeIf { it.isNotEmpty() }
            ?.let {
                File(it).resolveChild(strings[33])
                    .resolveChild(strings[26])
                    .resolveChild(settings.version)
                    .absolutePath
            }.orEmpty()

    /**
     * An empty settings.name gives an empty list. On Mac, each child of toolboxHome that
     * DirectoryPatternFilter accepts gets one segment plus the version appended, with no existence
     * check. Elsewhere, each child of rootDir that DirectoryNameFilter accepts gets two segments
     * plus the version, and only paths that exist are kept.
     */
    private fun listInstallDirs(settings: SettingsStore): List<String> {
        val name = settings.name
        return mutableListOf<String>().apply {
            if (name.isNotEmpty()) {
                val pattern = DirectoryPatternFilter(name)
                val fallback = DirectoryNameFilter(name)
                if (PlatformInfo2.isMac) {
                    val toolboxHome = AppPaths.toolboxHome
                    addAll(toolboxHome.listFiles(pattern).orEmpty()
                        .map { toolboxHome.resolveChild(it.name).resolveChild(strings[26]).resolveChild(settings.version).absolutePath })
                } else {
                    addAll(AppPaths.rootDir.listFiles(fallback).orEmpty()
                        .map { AppPaths.rootDir.resolveChild(it.name).resolveChild(strings[33]).resolveChild(strings[26]).resolveChild(settings.version).absolutePath }
                        .filter { File(it).exists() })
                }
            }
        }
    }

    /**
     * A missing child gives null. Otherwise the bytes are Base64-encoded, which yields ASCII and
     * so reads back unchanged as UTF-8, a table entry is put in front, and the path is logged with
     * logPrefix.
     */
    private fun encodeFileBase64(parent: File, name: String, logPrefix: String): String? =
        parent.resolveChild(name).takeIf { it.exists() }
            ?.let {
                Base64.getEncoder().encode(it.readBytes())
                    .let { encoded -> strings[49] + String(encoded, Charsets.UTF_8) }
                    .also { _ -> Logger.debug(logPrefix + strings[14] + it.absolutePath) }
            }

    /**
     * The flag picks which of two files in the config folder is encoded, each with its own log
     * prefix; a missing file becomes an empty string.
     */
    private fun readFileOrEmpty(configDir: File, readDescription: Boolean = true): String =
        if (readDescription) {
            encodeFileBase64(configDir, strings[1], strings[4])
        } else {
            encodeFileBase64(configDir, strings[11], strings[44])
        }.orEmpty()

    /**
     * The first backup element whose type attribute matches and whose value is numeric wins at
     * once, so "1500" becomes 1.5 s after the epoch; a non-numeric value is logged as a warning
     * and the scan goes on. Without a match, the named file in config supplies its last-modified
     * time, and if that file is absent a regular-file path supplies its own; a directory path then
     * yields null.
     */
    private fun resolveTimestamp(config: File, backups: NodeList?, path: File): Instant? {
        backups?.let {
            for (index in 0..it.length) {
                (it.item(index) as? Element)?.let { element ->
                    if (element.getAttribute(strings[10]) == strings[37]) {
                        element.getAttribute(strings[2])?.toLongOrNull()?.let { millis ->
                            return Instant.ofEpochMilli(millis)
                        } ?: Logger.warn(strings[22] + element.getAttribute(strings[2]))
                    }
                }
            }
        }
        val configFile = config.resolveChild(strings[3])
        return if (!configFile.exists())
            if (path.isFile) Instant.ofEpochMilli(path.lastModified()) else null
        else Instant.ofEpochMilli(configFile.lastModified())
    }

    /**
     * The recent projects that the product [settings] lists in its settings folders: in the files one folder down,
     * whose folder [loadItems] takes two levels above them.
     */
    fun loadProjects(settings: SettingsStore): List<Project> =
        listInstallDirs(settings)
            .flatMap { File(it).listFiles(DirectoryFilter).orEmpty().asList() }
            .flatMap { dir -> dir.listFiles { file -> file.extension == "xml" }.orEmpty().asList() }
            .flatMap { loadItems(settings, it) }

    /**
     * Items of one type value map each entry path, keyed by an attribute, to the node list two
     * child elements down, or to null when that nesting is absent. Items of another type add paths
     * from the children of an array element. Map keys merge repeated paths.
     */
    fun loadItems(settings: SettingsStore, configFile: File, prefix: String = ""): List<Project> {
        val document = loadDocument(configFile) ?: return emptyList()
        val entries = mutableMapOf<String, NodeList?>()
        val items = document.getElementsByTagName(strings[55])
        for (itemIndex in 0..items.length) {
            (items.item(itemIndex) as? Element)?.let { item ->
                val type = item.getAttribute(strings[18])
                if (type == strings[28]) {
                    val elements = item.getElementsByTagName(strings[45])
                    for (index in 0..elements.length) {
                        (elements.item(index) as? Element)?.getElementsByTagName(strings[16])?.let {
                            for (i in 0..it.length) {
                                (it.item(i) as? Element)?.let { entry ->
                                    val backups = entry.getElementsByTagName(strings[39]).item(0) as? Element
                                    val paths = backups?.getElementsByTagName(strings[48])?.item(0) as? Element
                                    entries[entry.getAttribute(strings[6])] = paths?.getElementsByTagName(strings[46])
                                }
                            }
                        }
                    }
                }

                if (type == strings[40]) {
                    try {
                        // The cast throws when the array element is absent; the catch logs it and
                        // moves on to the next item.
                        val arrayElement = item.getElementsByTagName(strings[20]).item(0) as Element
                        val nodes = arrayElement.childNodes
                        for (nodeId in 0..nodes.length) {
                            (nodes.item(nodeId) as? Element)?.let {
                                // putIfAbsent keeps a backup list that an earlier item already
                                // recorded for the same path.
                                entries.putIfAbsent(it.getAttribute(strings[2]), null)
                            }
                        }
                    } catch (t: Throwable) {
                        Logger.debug(t)
                    }
                }
            }
        }
        // The list is returned only when it holds more than one project or settings.isEnabled is
        // true, so one project with the flag off gives an empty list.
        return buildList {
            entries.forEach { (clonePath, backups) ->
                try {
                    // Two table tokens in the prefixed path are replaced by the root directory and
                    // by the folder two levels above configFile.
                    val realPath = File(
                        "$prefix$clonePath".replace(strings[13], AppPaths.rootDir.absolutePath)
                            .replace(strings[23], configFile.parentFile.parentFile.absolutePath)
                    )
                    if (realPath.exists()) {
                        // The id keeps the prefixed path before replacement, in portable form,
                        // while link holds the canonical on-disk path.
                        val toolboxId = "$prefix$clonePath".toPortablePath()
                        val link = realPath.canonicalPath
                        val projectConfigDir = (if (realPath.isDirectory) realPath else realPath.parentFile).resolveChild(strings[30])
                        // A non-empty directory without the config subfolder is skipped; files and
                        // empty directories go on.
                        if (!realPath.isFile && !projectConfigDir.exists() && realPath.isNonEmptyDirectory()) {
                            Logger.debug(clonePath + strings[21] + link + ' ' + projectConfigDir.absolutePath)
                            return@forEach
                        }
                        // Without a timestamp the entry is dropped with a debug note.
                        val date = resolveTimestamp(projectConfigDir, backups, realPath) ?: return@forEach Logger.debug(strings[31] + clonePath)
                        val nameFile = projectConfigDir.resolveChild(strings[9])
                        // The name comes from the trimmed name file, else the directory name, else
                        // the file name without its extension.
                        val name = if (nameFile.exists()) nameFile.readText().trim() else if (realPath.isDirectory) realPath.name else realPath.nameWithoutExtension
                        val description = readFileOrEmpty(projectConfigDir)
                        val repository = readFileOrEmpty(projectConfigDir, false)
                        add(Project(name, link, toolboxId, date, description, repository))
                    }
                } catch (t: Throwable) {
                    Logger.info(t, strings[54] + prefix + ' ' + clonePath)
                }
            }
        }.takeIf { it.size > 1 || settings.isEnabled } ?: emptyList()
    }

    companion object {
        /**
         * Filled in init in block order; each lookup in this class reads a fixed index.
         */
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(56)
            var index = 0

            // Each block holds consecutive chunks; every chunk after the first
            // is preceded by a char giving its length.
            fun decodeBlock(packed: String, firstLength: Int, key: Int) {
                var offset = 0
                var chunkLength = firstLength
                while (true) {
                    // index is shared by both blocks, so the second block's entries continue after
                    // the first's.
                    decoded[index++] = unmask(key, toChars(packed.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= packed.length) return
                    chunkLength = packed[offset].code
                    offset++
                }
            }

            decodeBlock("", 13, 3)
            decodeBlock("", 26, 33)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * A one-char chunk has its only char XORed with 0x4c before unmask; longer chunks pass
         * unchanged.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a position-dependent mask.
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is XORed with the key, so key 3 at
                // position 0 gives 3 xor 124 = 127.
                val mask = when (i % 7) {
                    0 -> 124
                    1 -> 107
                    2 -> 75
                    3 -> 112
                    4 -> 91
                    5 -> 86
                    else -> 76
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
