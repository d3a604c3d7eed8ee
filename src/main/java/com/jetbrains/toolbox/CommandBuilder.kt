package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime

object CommandBuilder {
    // Strings are kept encoded and decoded once on class load
    private val strings: Array<String> = ArrayList<String>().apply {
        decodeSegments("", 11, 5, this)
        decodeSegments("", 29, 119, this)
    }.toTypedArray()

    fun buildCommand(environment: Context): String {
        val finalPath = strings[19] + LocalDateTime.now().toString()
        if (PlatformInfo2.isWindows) {
            return buildFileCommand(environment, finalPath)
        }
        if (PlatformInfo2.isLinux) {
            return buildPathCommand(environment, finalPath)
        }
        if (PlatformInfo2.isMac) {
            return buildCanonicalCommand(environment, finalPath)
        }
        fail(strings[0])
    }

    private fun buildFileCommand(environment: Context, finalPath: String): String {
        val resolvedFile = File(environment.installPath).resolveInside(environment.app().settings.fromVersion)
        if (!resolvedFile.exists()) {
            fail(strings[13] + environment.app().displayName + strings[24] + environment.installDir)
        }
        return (
            strings[21] + finalPath + strings[10] + StringEncoder(resolvedFile.absolutePath) + strings[14]
        ).trimIndent()
    }

    private fun buildPathCommand(environment: Context, finalPath: String): String {
        val resolvedFile = File(environment.installPath).resolveInside(environment.app().settings.fromVersion)
        if (!resolvedFile.exists()) {
            fail(strings[25] + environment.installPath)
        }
        return strings[23] + finalPath + strings[15] + resolvedFile.absolutePath + strings[1]
    }

    private fun buildCanonicalCommand(environment: Context, finalPath: String): String {
        val kind = environment.app().settings.applicationType
        val installDir = environment.installDir
        val target: String
        if (kind == strings[2]) {
            if (!installDir.exists() || !installDir.absolutePath.endsWith(strings[20])) {
                fail(strings[25] + installDir)
            }
            val executable = XmlConfigFiles.findExecutable(installDir) ?: fail(strings[26] + installDir)
            target = executable.absolutePath
        } else {
            if (kind != strings[5]) {
                fail(strings[7] + kind)
            }
            val relativePath = environment.app().settings.fromVersion
            target = File(environment.installPath).resolveInside(relativePath).canonicalPath
            if (!File(target).exists()) {
                fail(strings[17] + target + strings[16])
            }
        }
        if (target.isEmpty()) {
            fail(strings[9] + installDir)
        }
        return if (environment.app().build >= 201000) {
            strings[18] + finalPath + strings[27] + target + strings[12]
        } else {
            strings[18] + finalPath + strings[4] + target + strings[11]
        }
    }

    private fun decodeSegments(encoded: String, firstLength: Int, key: Int, target: MutableList<String>) {
        var length = firstLength
        var position = 0
        while (true) {
            target.add(decode(key, unmask(encoded.substring(position, position + length))))
            position += length
            if (position >= encoded.length) break
            length = encoded[position].code
            position++
        }
    }

    private fun unmask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 8
                1 -> 29
                2 -> 38
                3 -> 24
                4 -> 34
                5 -> 98
                else -> 62
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
