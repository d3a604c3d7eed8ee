/*
 * Finds plugin installs on disk and turns each into a Context built from its metadata file.
 * listPlugins walks three directory levels below a child of home, and for each qualifying
 * directory it calls loadFromPath with the parent directory's name as the plugin id. loadFromPath
 * drops missing or non-regular files, files over 5 MiB and content that is not a JSON object. On
 * Mac it may replace the root path with a single child directory, and it keeps the Context only if
 * it is valid. An exception from one descriptor is logged and the scan moves on to the next.
 * loadPlugin loads a single path using the request's id.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class PluginScanner2 (private val home: File) {
    fun listPlugins(): List<Context> {
        val pluginDir = home.resolveChild(strings[24])
        // listFiles returns null when the path is not a directory or cannot be read. Substituting
        // an empty array makes a missing folder produce an empty result instead of an exception.
        val entries = pluginDir.listFiles() ?: emptyArray()
        val result = mutableListOf<Context>()

        Logger.trace(strings[6] + pluginDir + " " + entries.joinToString())

        for (entry in entries) {
            if (entry.isDirectory) {
                val children = entry.listFiles() ?: emptyArray()
                Logger.trace(strings[11] + entry)

                for (child in children) {
                    if (child.isDirectory) {
                        val descriptors = child.listFiles() ?: emptyArray()

                        Logger.trace(strings[2] + descriptors.joinToString())

                        for (descriptor in descriptors) {
                            // Catching Throwable for each descriptor keeps one failing directory
                            // from ending the whole scan. The warning names the descriptor, its
                            // parent and its grandparent.
                            try {
                                // Plain files are ignored, and so is the one directory name held
                                // in the string table.
                                if (descriptor.name != strings[15] && descriptor.isDirectory) {
                                    val pluginId = child.name
                                    // The descriptor's full path becomes the pathString, and the
                                    // metadata file is resolved from it.
                                    val version = descriptor.path

                                    loadFromPath(pluginId, version)?.let(result::add)
                                }
                            } catch (error: Throwable) {
                                Logger.warn(error, strings[23] + descriptor + strings[3] + child + strings[19] + entry)
                            }
                        }
                    }
                }
            }
        }

        return result
    }

    /**
     * Delegates to loadFromPath with the request's id as the plugin id.
     */
    fun loadPlugin(
        cacheRequest: CacheRequest,
        pathString: String,
        app: App
    ): Context? = loadFromPath(cacheRequest.id, pathString)

    private fun loadFromPath(
        pluginId: String,
        pathString: String
    ): Context? {
        val metadataPath = Context.metadataFile(pathString).toPath()

        // Requiring a regular file also rejects a directory that has the metadata file's name.
        if (!Files.exists(metadataPath) || !Files.isRegularFile(metadataPath)) {
            Logger.trace(strings[16] + pathString)
            return null
        }

        // 5242880 bytes is 5 × 1024 × 1024, or 5 MiB. Checking the size before reading means an
        // oversized file is never loaded.
        if (Files.size(metadataPath) > 5242880L) {
            Logger.trace("${strings[17]}${metadataPath.toAbsolutePath()}")
            return null
        }

        val fileContents = FileStore.readFile(metadataPath.toFile())

        if (!fileContents.isObject) {
            Logger.trace("${strings[1]}${metadataPath.toAbsolutePath()}")
            return null
        }

        // rootPath differs from pathString only on Mac and only for the two application types
        // tested here. In every other case it is the original path.
        val rootPath = if (PlatformInfo2.isMac) {
            val app = App(fileContents.optObject())
            if (app.settings.applicationType == strings[22] || app.settings.applicationType == strings[5]) {
                try {
                    // If this lookup throws, the code falls back to pathString. The exception is
                    // the application type at index 10, which is logged and returns null instead.
                    File(pathString).findSingleChild().absolutePath
                } catch (error: Throwable) {
                    if (app.settings.applicationType == strings[10]) {
                        Logger.trace("${strings[7]}${app.toJson()}")
                        return null
                    }
                    pathString
                }
            } else {
                pathString
            }

        } else {
            pathString
        }

        // The Context receives both the original path and the chosen root path.
        val context = Context.fromMetadata(
            fileContents.optObject(),
            pathString,
            rootPath,
            pluginId
        )

        // An invalid Context is logged with the metadata file's absolute path and is not returned.
        return if (!context.isValid) {
            Logger.trace("${strings[26]}${metadataPath.toAbsolutePath()}")
            null
        } else {
            Logger.trace("${strings[13]}$pathString $context")
            context
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Strings are stored as length-prefixed chunks in two blocks, each XOR-masked with its own key
        private fun decodeStrings(): Array<String> {
            // The table has 28 slots, filled by two consecutive blocks in the same way as in
            // PluginFilter.
            val decoded = arrayOfNulls<String>(28)
            var count = 0
            count = decodeBlock("", '2'.code, 25, decoded, count)
            decodeBlock("", '?'.code, 111, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun decodeBlock(data: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                into[count++] = unmask(key, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) return count
                chunkLength = data[pos].code
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-character chunk gets this extra XOR before unmask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        /**
         * The seven-entry mask cycle and the key differ from PluginFilter's, so the two string
         * tables are decoded independently.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 11
                    1 -> 126
                    2 -> 47
                    3 -> 62
                    4 -> 46
                    5 -> 117
                    else -> 6
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
