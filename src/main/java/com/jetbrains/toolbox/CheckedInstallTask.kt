/*
 * Moves the cache backup into a new cache directory and switches the cache manager to it. It
 * aborts with a message if space runs short or the copy throws. run executes with cacheManager as
 * receiver, which is where the unqualified backupDir, abort and cacheDir are looked up first. The
 * order is fixed: space check, then copy or create, then switch cacheDir, refresh installs, emit
 * the tool-move end signal and notify. invoke only delegates to run.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class CheckedInstallTask(
    private val cacheManager: CacheManager,
    private val newCacheDir: File,
    private val settings: SettingsFile,
    private val installManager: AppInstallManager,
) : () -> Unit {
    companion object {
        // Message texts are stored encoded and decoded once when the class loads.
        private val messages: Array<String> = run {
            val result = Array(7) { "" }
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 37
            var offset = -1
            var key = 6
            var lastBlock = false
            // When the first block runs out, a second block with its own chunk length and key is
            // loaded once, and lastBlock ends the loop after it.
            while (true) {
                offset++
                result[count++] = decode(key, unmask(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = packed[offset].code
                    continue
                }
                if (lastBlock) break
                packed = ""
                length = packed.length
                chunk = 40
                offset = -1
                key = 120
                lastBlock = true
            }
            result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 98
                    1 -> 108
                    2 -> 92
                    3 -> 43
                    4 -> 115
                    5 -> 120
                    else -> 91
                }
                // With key 6 at index 0 the mask is 6 xor 98 = 100.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() {
        run()
    }

    fun run() {
        cacheManager.run {
            val sourceDir = backupDir()
            val targetDir = newCacheDir.resolveChild(messages[3])
            // A usableSpace of 0 falls back to freeSpace; if that is also 0, the size check below
            // is skipped entirely.
            val available = targetDir.usableSpace.takeIf { usable -> usable > 0 } ?: targetDir.freeSpace
            if (available > 0) {
                val required = directorySize(sourceDir)
                // For example, a 5 GB backup against 3 GB available aborts with both sizes and
                // leaves cacheDir unchanged.
                if (required > available) {
                    abort(
                        settings,
                        "${messages[4]}${required.formatBytes()}${messages[1]}${available.formatBytes()}"
                    )
                    return
                }
            }
            val sourceExists = sourceDir.exists()
            if (!sourceExists) {
                Logger.debug(messages[6])
                // With no backup, the empty target is created so the switch below still points at
                // a directory.
                targetDir.mkdirs()
            }
            if (sourceExists) {
                try {
                    transferFile(sourceDir, targetDir)
                } catch (e: Throwable) {
                    abort(settings, "${messages[5]}${e.message ?: messages[0]}")
                    return
                }
            }
            // Reached only after the space check passed or was skipped, and the copy succeeded or
            // was not needed.
            cacheDir = newCacheDir
            installManager.refresh()
            Signals.emit(settings.toolMoveEnds)
            notifier.showInfo(messages[2])
        }
    }
}
