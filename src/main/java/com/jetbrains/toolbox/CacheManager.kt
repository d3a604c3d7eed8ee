/*
 * Manages a cache directory chosen from the settings' download directory, falling back to the
 * install directory path when that setting is empty. On construction it fixes that directory and
 * creates its backup subdirectory. Lookups build paths beneath it, and entries are listed or
 * loaded through a PluginScanner2 rooted there. transferFile moves files, falling back to
 * copy-then-delete. relocate compares a newly chosen directory with the current one and hands any
 * change to a CheckedInstallTask on the Dispatcher, while abort records a RecoveryTask, reports
 * the error and emits the end-of-move signal.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Provides access to the app cache facilities.
 */
class CacheManager(settings: SettingsFile, notifier: Notifier) {
    /**
     * Assigned in init by the same rule relocate uses, which lets relocate return early when the
     * configured directory has not changed.
     */
    internal var cacheDir: File

    internal val notifier = notifier

    /**
     * Same child name that init creates when missing.
     */
    internal fun backupDir() = File(cacheDir, strings[7])

    /**
     * A target that already exists is rejected through fail before anything is touched. Otherwise
     * a move is tried first, and if it throws, the tree is copied and the source deleted. A failed
     * copy removes the partial target and ends in fail. Cleanup deletions that throw are only
     * logged, so true can be returned while the source still remains.
     */
    internal fun transferFile(source: File, target: File): Boolean {
        Logger.debug("${strings[4]}$source${strings[16]}$target")
        if (target.exists()) {
            Logger.warn(strings[19])
            fail(strings[9])
        }

        try {
            source.moveFile(target, false)
        } catch (cause: Throwable) {
            Logger.warn(cause, "${strings[8]}$source${strings[25]}$target")
            Logger.debug(strings[3])

            try {
                source.copyRecursively(target)
            } catch (recovery: Throwable) {
                Logger.warn(recovery, "${strings[2]}$source${strings[15]}$target")

                try {
                    target.deleteRecursively()
                } catch (failure: Throwable) {
                    Logger.warn(failure, strings[24])
                }
                fail("${strings[23]}$source${strings[15]}$target")
            }

            // Reached only after copyRecursively returned, so the source is deleted only once the
            // copy has completed.
            Logger.debug("${strings[6]}$target${strings[20]}$source")

            try {
                source.deleteRecursively()
            } catch (failure: Throwable) {
                Logger.warn(failure, strings[26])
            }

            return true
        }

        Logger.debug("${strings[13]}$target")
        return true
    }

    init {
        cacheDir = File(settings.currentState().getDownloadDir().ifEmpty { AppPaths.installDirPath })

        Logger.debug("${strings[31]}$cacheDir${strings[21]}")
        File(cacheDir, strings[7]).apply { if (!exists()) mkdirs() }
    }

    /**
     * The path is cacheDir, then a fixed subdirectory, then folder, then fileName, each joined by
     * resolveChild.
     */
    fun resolveCacheFile(folder: String, fileName: String) =
        File(cacheDir, strings[12]).resolveChild(folder).resolveChild(fileName)

    /**
     * Adds product.channel as a final child beneath the path built from product.name and fileName.
     */
    fun resolveFile(fileName: String, product: App) =
        File(resolveCacheFile(product.name, fileName), product.channel)

    /**
     * The steps run in this order: log, record a RecoveryTask in settings, show the error, then
     * emit toolMoveEnds after the recovery has been recorded.
     */
    internal fun abort(settings: SettingsFile, message: String) {
        Logger.warn(message)
        settings.mutate(RecoveryTask(this))
        notifier.showError(message)
        Signals.emit(settings.toolMoveEnds)
    }

    fun listEntries(): List<Context> {
        return PluginScanner2(cacheDir).listPlugins()
    }

    fun loadEntry(request: CacheRequest, source: File, product: App): Context {
        if (request.isInvalid()) {
            fail(strings[5])
        }

        // The !! turns a null result from loadPlugin into a NullPointerException rather than
        // returning null.
        return PluginScanner2(cacheDir).loadPlugin(request, source.canonicalPath, product)!!
    }

    fun relocate(settings: SettingsFile, manager: AppInstallManager) {
        val targetLocation = File(settings.currentState().getDownloadDir().ifEmpty { AppPaths.installDirPath })
        // When the paths are equal, nothing is published and no task is submitted.
        if (cacheDir == targetLocation) return
        settings.toolMoves.publish("${strings[27]}$targetLocation")

        // The publish above happens before the task is handed to the Dispatcher.
        Dispatcher.submit(CheckedInstallTask(this, targetLocation, settings, manager))
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the length-prefixed string table; the second part uses another key.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(33)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 13
            var offset = -1
            var key = 94
            var lastPart = false
            while (true) {
                // The first increment moves offset to 0. Later increments skip the char whose code
                // gave the next chunk's length.
                offset++
                decoded[count++] = decodeString(key, splitChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                // Once the first part is used up, the loop restarts once on the second part with a
                // first-chunk length of 6. lastPart ends the loop after that part.
                if (lastPart) break
                packed = ""
                length = packed.length
                chunkLength = 6
                offset = -1
                key = 45
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * A one-char chunk gets an extra XOR with 25 before decodeString. Longer chunks pass
         * through unchanged.
         */
        private fun splitChars(s: String): CharArray {
            val result = s.toCharArray()
            if (result.size < 2) {
                result[0] = (result[0].code xor 25).toChar()
            }
            return result
        }

        /**
         * Each char is XORed with the key i and a mask chosen by its position mod 7. For key 94 at
         * index 8, 8 % 7 = 1 selects 10, so the code becomes 94 xor 10 xor c.
         */
        private fun decodeString(i: Int, result: CharArray): String {
            for ((index, c) in result.withIndex()) {
                val j = when (index % 7) {
                    0 -> 30
                    1 -> 10
                    2 -> 96
                    3 -> 126
                    4 -> 71
                    5 -> 100
                    else -> 25
                }
                result[index] = (i xor j xor c.code).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(result).intern()
        }
    }
}
