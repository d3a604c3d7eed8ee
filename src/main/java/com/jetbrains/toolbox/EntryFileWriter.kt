/*
 * Writes a generated command file for an environment into a configured directory and tracks where
 * it went with a per-environment marker file, so a later call can delete the previous copy.
 * `install`, `installFrom` and `update` all route to `installFiles`, which clears the old file
 * through the marker, resolves a new target path, builds the command text and writes first the
 * marker and then the command file. `uninstall` routes to `removeOldFile`, which deletes through
 * the marker and also deletes the currently resolved target. Both entry points hold the same
 * instance lock, so marker reads, deletes and rewrites never interleave.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * `storage` supplies the output directory and `nameResolver` the file name; `conflictResolver` is
 * only consulted for a debug log and never stops a write.
 */
class EntryFileWriter(private val storage : SettingsFile, private val nameResolver: KeyResolver, private val conflictResolver : ConflictResolver) : ToolboxActionBase() {
    companion object {
        /**
         * Built once when the class initializes; every log message and the `name` value are read
         * from this array by index, so the order of entries fixes those indexes.
         */
        private val strings: Array<String> = decodeStrings()

        val fileLocator = object : FileLocator(){}

        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(20)
            // Pieces from the second call are appended after the first, so its indexes continue
            // where the first block's pieces end.
            decodeBlock("", 14, 12, result)
            decodeBlock("", 8, 21, result)
            return result.toTypedArray()
        }

        // Each piece is preceded by a char holding its length; the first length is given
        private fun decodeBlock(block: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                out.add(decode(key, block.substring(start, start + length)))
                start += length
                if (start >= block.length) {
                    return
                }
                // The char after each piece holds the next piece's length; `start++` then skips
                // that length char.
                length = block[start].code
                start++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char piece gets an extra XOR with 0x42 before the per-index pass below.
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            for (index in chars.indices) {
                // The mask repeats every seven positions: index 8 uses 8 % 7 = 1, so mask 60,
                // which is XORed with `key` and then with the char.
                val mask = when (index % 7) {
                    0 -> 42
                    1 -> 60
                    2 -> 94
                    3 -> 125
                    4 -> 14
                    5 -> 25
                    else -> 66
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes each decoded entry share its instance with any equal interned
            // string.
            return String(chars).intern()
        }
    }

    private val lock = ReentrantLock()

    override val name: String
        get() = strings[11]

    override fun update(environment: Context) {
        installFiles(environment)
    }

    override fun uninstall(environment: Context) {
        removeOldFile(environment)
    }

    override fun prepare(environment: Context) {
    }

    override fun install(environment: Context) {
        installFiles(environment)
    }

    override fun installFrom(environment: Context, existingEnvironment: Context) {
        installFiles(environment)
    }

    fun installFiles(environment: Context) {
        lock.withLock {
            // Without an icon, `installFiles` returns the result of `fail` before any file is
            // read, deleted or written.
            environment.app().icon ?: return fail(strings[7])

            // The old file is deleted before anything else is checked, so every early return below
            // still leaves no previous command file behind.
            readAndDeleteMarker(environment)

            val targetPath = resolveTargetPath(environment)
            val markerFile = fileLocator.resolveFile(environment)

            // If building the command throws, the error is logged and the method returns with the
            // old file already gone and no new one written.
            val commandLine = try {
                CommandBuilder.buildCommand(environment)
            } catch (e: Throwable) {
                Logger.warn(e, strings[4])
                return
            }

            if (targetPath == null) {
                Logger.trace(strings[14])
                return
            }

            // A conflict only produces a debug message; the file is still written.
            if (conflictResolver.hasConflict(environment)) {
                Logger.debug(strings[12] +
                        environment.name +
                        strings[8]
                )
            }

            // The marker is written before the command file, so if the command write throws, the
            // next call still finds the path and deletes whatever was created.
            markerFile.parentFile.mkdirs()
            markerFile.writeText(targetPath)

            val commandFile = File(targetPath)
            commandFile.parentFile.mkdirs()
            commandFile.writeText(commandLine, PlatformInfo2.getCharset())
            // On non-Windows systems the file becomes readable and executable by everyone but
            // writable only by its owner.
            if (!PlatformInfo2.isWindows) {
                commandFile.setReadable(true, false)
                commandFile.setWritable(true, true)
                commandFile.setExecutable(true, false)
            }

            Logger.trace(strings[15] + commandFile)
        }
    }

    fun removeOldFile(environment: Context) {
        lock.withLock {
            environment.app().icon ?: return

            val oldName = readAndDeleteMarker(environment)

            val newName = resolveTargetPath(environment)
            // The marker's file was already deleted by `readAndDeleteMarker`. When the resolved
            // name differs from it, or no marker existed, the resolved file is deleted too.
            if (newName != null && oldName != newName) {
                File(newName).delete()
                Logger.trace(strings[17] + newName)
            }
        }
    }

    /**
     * Returns null, with a trace log, when there is no directory, no name, or an invalid name.
     * Otherwise it joins them: directory `/opt/bin` and name `tool` give `/opt/bin/tool` where the
     * separator is `/`.
     */
    private fun resolveTargetPath(environment: Context) : String? {
        val directory = storage.effectiveDirectory
        if (directory == null) {
            Logger.trace(strings[16])
            return null
        }

        val fileName = nameResolver.resolveName(environment)
        if (fileName == null) {
            Logger.trace(strings[5] + environment.name + strings[9])
            return null
        }

        if (!fileName.isValidName) {
            Logger.trace(strings[6] + fileName + strings[0])
            return null
        }

        return directory + File.separator + fileName
    }


    private fun readAndDeleteMarker(environment: Context): String {
        var oldPath = ""

        val markerFile = fileLocator.resolveFile(environment)
        // A marker of 1024 bytes or more is never read, but it is still deleted below; the method
        // then returns an empty string.
        if (markerFile.exists() && markerFile.length() < 1024) {
            oldPath = markerFile.readText()
            File(oldPath).delete()
            Logger.trace(strings[3] + oldPath)
        }
        markerFile.delete()

        return oldPath
    }
}
