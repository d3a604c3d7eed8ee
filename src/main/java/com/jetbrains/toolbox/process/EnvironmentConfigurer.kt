/*
 * Prepares the environment of a `ProcessBuilder` before a process is launched. `mergeEnvironment`
 * edits the builder's own environment map and returns that same map. On Windows it replaces the
 * inherited variables with `FileIo.relevantEnvironment`. On Linux it rewrites prefixed entries
 * with `fixPrefixedEntries`. On every platform it then sets one fixed variable and overlays the
 * caller's map, so the caller's values win.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.FileIo
import org.tinylog.kotlin.Logger

object EnvironmentConfigurer {
    private val strings = decodeStrings()

    private fun fixPrefixedEntries(map: MutableMap<String, String>) {
        // The keys are copied first because the loop removes and adds entries in the same map.
        val keys = map.keys.toList()
        for (key in keys) {
            // The labelled `run` lets `return@entry` act as a `continue` for this key.
            run entry@{
                if (key.startsWith(strings[9])) {
                    val existingValue = map[key] ?: ""
                    map.remove(key)
                    val newName = key.removePrefix(strings[7])
                    // This marker value means "unset": the unprefixed variable is deleted instead
                    // of being assigned.
                    if (existingValue == strings[0]) {
                        Logger.debug(strings[11] + newName)
                        map.remove(newName)
                        return@entry
                    }
                    Logger.debug(strings[6] + newName + strings[12] + existingValue)
                    map[newName] = existingValue
                }
            }
        }
    }

    fun mergeEnvironment(builder: ProcessBuilder, map: Map<String, String>): Map<String, String> {
        val environment = builder.environment()
        run configure@{
            if (PlatformInfo2.isWindows) {
                // A failure here is caught so the launch can still go ahead with the inherited
                // environment.
                val result = runCatching { FileIo.relevantEnvironment }
                val error = result.exceptionOrNull()
                if (error == null) {
                    val relevant = result.getOrThrow()
                    // The set difference is a new set, so removing from `environment` while
                    // looping over it is allowed.
                    for (name in environment.keys - relevant.keys) {
                        environment.remove(name)
                    }
                    for ((key, value) in relevant) {
                        environment[key] = value
                    }
                    environment.putAll(relevant)
                    return@configure
                }
                // Here `error` is known to be non-null, because the success branch has already
                // returned.
                Logger.warn(error, strings[8] + error!!.message)
                return@configure
            }
            // The Linux rewrite runs only when the Windows branch did not, since that branch
            // always leaves the block early.
            if (PlatformInfo2.isLinux) fixPrefixedEntries(environment)
        }
        environment[strings[4]] = strings[2]
        // This runs last, so an entry in `map` overrides both the fixed variable and anything
        // inherited.
        environment.putAll(map)
        return environment
    }

    // Decodes the obfuscated string table, which is stored in two parts
    private fun decodeStrings(): Array<String> {
        val array = arrayOfNulls<String>(13)
        var arrayIndex = 0
        var data = ""
        var length = data.length
        var chunk = 48
        var key = 40
        var secondPart = false
        var pos = -1
        // The table is read in two passes. Each pass has its own data, first chunk length and key.
        // After the first data is used up, the state switches to the second, and the loop stops
        // when that one is used up too.
        while (true) {
            pos++
            array[arrayIndex++] = xorDecode(key, prepare(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            if (secondPart) break
            secondPart = true
            data = ""
            length = data.length
            chunk = 31
            key = 13
            pos = -1
        }
        @Suppress("UNCHECKED_CAST") return array as Array<String>
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x2b).toChar()
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 104
                1 -> 12
                2 -> 17
                3 -> 21
                4 -> 73
                5 -> 59
                else -> 43
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
