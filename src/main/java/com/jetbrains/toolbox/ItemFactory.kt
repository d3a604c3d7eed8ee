/*
 * Builds Context objects from app configs. createValid wraps an App and returns null when the
 * result is invalid. create and createUnchecked both go through build, which puts the base
 * directory, executable path, launch value, overwrite flag and optional note into the config under
 * keys from the companion's string table, then wraps it in an App and a Context. create reuses the
 * base directory as the executable and passes true for the flag; createUnchecked takes a separate
 * executable, passes no note and passes false.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.util.Comparator

/**
 * Creates [Context]s from configs.
 */
class ItemFactory internal constructor() {

    /**
     * A comparator is fetched from Context on every read.
     */
    val comparator: Comparator<Context> get() = Context.comparator()

    /**
     * Returns the context built from [app], or null if it is not valid.
     */
    fun createValid(app: App): Context? {
        val context = Context(app)
        return if (context.isValid)
            context
        else
            null
    }

    // The base directory is also used as the base executable path.
    fun create(
        config: ObjectNode,
        baseDir: String,
        launch: String,
        note: String?,
    ) = build(config, baseDir, baseDir, launch, note, true)

    fun createUnchecked(
        config: ObjectNode,
        baseDir: String,
        baseExecutable: String,
        launch: String,
    ) = build(config, baseDir,
        baseExecutable, launch, null, false)

    /**
     * The two overloads differ only by argument type and use different table entries as the child
     * name.
     */
    fun resolveFile(consumerRootPath: String) = File(consumerRootPath, strings[1])

    fun resolveFile(baseDir: File) = File(baseDir, strings[14])

    private fun build(
        config: ObjectNode,
        baseDir: String,
        baseExecutable: String,
        launch: String,
        note: String?,
        overwritePath: Boolean,
    ): Context {
        val node = config.toObject()
        val baseDirFile = File(baseDir)
        // An existing path is stored as File.path, which the platform may normalize; a missing
        // path keeps the raw string as given.
        node.put(strings[4], when {
            baseDirFile.exists() -> baseDirFile.path
            else -> baseDir
        })
        val baseExecutableFile = File(baseExecutable)
        node.put(strings[11], when {
            baseExecutableFile.exists() -> baseExecutableFile.path
            else -> baseExecutable
        })
        node.put(strings[5], launch)
        // This flag is true only for configs built through create.
        node.put(strings[6], overwritePath)
        // With a null note the key is left out instead of being written as null.
        if (note != null) {
            node.put(strings[15], note)
        }
        return Context(App(node))
    }

    companion object {
        // Strings are kept enciphered in two parts and decoded once on load.
        internal val strings = Array(17) { "" }.also { table ->
            var index = 0
            var data = ""
            var length = data.length
            // Same chunked layout as DataLocation: the first part starts with a 10-character chunk
            // under key 89, the second with 31 under key 53.
            var chunk = '\n'.code
            var pos = -1
            var key = 89
            var secondPart = false
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunk = '\u001f'.code
                pos = -1
                key = 53
                secondPart = true
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // One-character entries get this extra xor before decode.
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // For example, key 89 at position 0 gives 89 xor 36 = 125 as the applied mask.
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 32
                    2 -> 117
                    3 -> 67
                    4 -> 54
                    5 -> 63
                    else -> 91
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
