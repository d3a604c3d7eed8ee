package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class CheckedInstallTask(
    private val cacheManager: CacheManager,
    private val targetFile: File,
    private val callback: SettingsFile,
    private val progressStep: AppInstallManager,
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
            val pinFile = backupDir()
            val failure = messages
            val messageDir = targetFile.resolveChild(messages[3])
            val messages = messageDir.usableSpace.takeIf { usable -> usable > 0 } ?: messageDir.freeSpace
            if (messages > 0) {
                val value = directorySize(pinFile)
                if (value > messages) {
                    abort(
                        callback,
                        "${failure[4]}${value.formatBytes()}${failure[1]}${messages.formatBytes()}"
                    )
                    return
                }
            }
            val sourceExists = pinFile.exists()
            if (!sourceExists) {
                Logger.debug(failure[6])
                messageDir.mkdirs()
            }
            if (sourceExists) {
                try {
                    transferFile(pinFile, messageDir)
                } catch (originalConfig: Throwable) {
                    abort(callback, "${failure[5]}${originalConfig.message ?: failure[0]}")
                    return
                }
            }
            cacheDir = targetFile
            progressStep.refresh()
            Signals.emit(callback.flags)
            listener.showInfo(failure[2])
        }
    }
}
