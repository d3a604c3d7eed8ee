/*
 * Keeps a key=value properties file in line with given maps, rewriting it only when something
 * differs, then runs an external command found on the PATH. Entries of a string table decoded once
 * in the companion supply the file header, the command name and argument, the file name and the
 * log text. readDecodedIfDifferent separately compares a Base64 note against a file's bytes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File
import java.util.Base64
import org.tinylog.kotlin.Logger

class ConfigFileManager private constructor() {
    /**
     * props values must hold exactly, newProps only fill keys the file lacks, and other stored
     * keys are kept. Example: with a file holding a=1 and b=2, props {a=1} and newProps {b=9,
     * c=3}, the file is rewritten as a=1, b=2, c=3.
     */
    fun writeProperties(path: String, props: Map<String, String>, newProps: Map<String, String> = emptyMap()) {
        val file = File(path)
        var rewriteFile = !file.exists()
        val kept = mutableMapOf<String, String>()
        val values = props.toMutableMap()
        val missing = newProps.toMutableMap()
        if (file.exists()) {
            val existing = file.readProperties()
            for (key in existing.keys) {
                val value = existing[key]
                // A key read with a null value is not carried over and forces a rewrite.
                if (value == null) {
                    rewriteFile = true
                    continue
                }
                if (values.containsKey(key)) {
                    // A required key is always written from props; a stored value that differs
                    // forces a rewrite.
                    if (rewriteFile || value != values[key]) {
                        rewriteFile = true
                    }
                    continue
                }
                missing.remove(key)
                kept[key] = value
            }
            if (!rewriteFile) {
                rewriteFile = values.keys.any { it !in existing.keys }
            }
        }
        // Nothing is written when all required values match and no default is missing.
        if (!rewriteFile && missing.isEmpty()) {
            return
        }
        var fileContent = strings[10]
        // Insertion order puts props keys first, then kept stored keys, then added defaults.
        values.putAll(kept)
        values.putAll(missing)
        for (key in values.keys) {
            fileContent += "\n${key}=${values[key]}"
        }

        file.writeText(fileContent)

        // Readable by everyone; writable and executable by the owner only.
        file.setReadable(true, false)
        file.setWritable(true, true)
        file.setExecutable(true, true)
        this.refresh()
    }

    fun readDecodedIfDifferent(app: App, file: File): ByteArray? {
        val encodedContent = app.note
            .substring(strings[7].length)
        val decodedContent = encodedContent
            .toByteArray(Charsets.UTF_8)
            .run { Base64.getDecoder().decode(this) }
        // With no file on disk, the decoded note is returned.
        if (!file.exists()) return decodedContent
        val fileContent = file.readBytes()
            .run { Base64.getEncoder().encode(this) }
        // The file counts as unchanged when its Base64 form equals the stored encoded value.
        return if (fileContent?.contentEquals(encodedContent.toByteArray(Charsets.UTF_8)) == true) null else decodedContent
    }

    companion object {
        /**
         * Two blobs with different seeds are decoded and joined, so indexes past the first list
         * continue into the second.
         */
        @JvmStatic
        private val strings: Array<String> =
            (decodeTable("", 53, 43) + decodeTable("", 18, 61)).toTypedArray()

        /** The one manager. The class is the companion of [ToolboxAppInstaller], which hands its calls on to it. */
        val instance = ConfigFileManager()
    }

    fun refresh() {
        // When the command is not on the PATH, only a trace message is logged.
        val executable = AppPaths.findOnPath(strings[6])
        if (executable != null) {
            ProcessRunner.execute(executable, listOf(strings[8]))
        } else {
            Logger.trace(strings[15])
        }
    }

    fun getInstallFilePath(): String = File(AppPaths.installDirPath)
        .resolveChild(strings[9]).absolutePath
}

// Decodes one entry of the class's encoded string table.
private fun decodeChunk(chunk: String, seed: Int): String {
    val masks = intArrayOf(119, 107, 12, 56, 13, 105, 86)
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor masks[index % 7])).toChar()
    }
    return String(chars).intern()
}

// Splits a length-prefixed blob into entries and decodes each of them.
private fun decodeTable(blob: String, firstLength: Int, seed: Int): List<String> {
    val entries = mutableListOf<String>()
    var length = firstLength
    var start = -1
    while (true) {
        start++
        entries += decodeChunk(blob.substring(start, start + length), seed)
        start += length
        if (start >= blob.length) return entries
        length = blob[start].code
    }
}
