package com.jetbrains.toolbox

import java.io.File

/**
 * Paths and helpers for the files stored next to a context's file.
 */
object InstallPaths {
    private val strings: Array<String>

    // Decodes two string tables, each with its own key; chunk lengths are stored inline
    init {
        val tmpArray = Array<String>(12) {""}
        var count = 0
        var key = 57
        var secondTable = false
        var compString = ""
        var length = compString.length
        var chunkLength = 4
        var pos = -1

        while (true) {
            pos++
            val decoded = decodeString(key, toKeyChars(compString.substring(pos, pos + chunkLength)))
            tmpArray[count++] = decoded
            pos += chunkLength
            if (pos < length) {
                chunkLength = compString[pos].code
                continue
            }
            if (secondTable) {
                break
            }

            // Continue with the second table and its own key
            secondTable = true
            key = 88
            compString = ""
            length = compString.length
            chunkLength = 11
            pos = -1
        }

        strings = tmpArray
    }

    /**
     * Name built from fixed parts, with an extra part on Windows.
     */
    val baseName = buildString {
        append(strings[0])
        append(if (PlatformInfo2.isWindows) strings[9] else "")
        append(strings[10])
    }

    /**
     * Returns the file next to the context's file, named after it with an added suffix.
     */
    fun getBackupFile(context: Context): File {
        val file = File(context.installPath)
        return file.parentFile.resolveChild(file.name + strings[2])
    }

    /**
     * Returns the file next to the context's file, named after it with another suffix.
     */
    private fun buildTempFile(context: Context): File {
        val file = File(context.installPath)
        return file.parentFile.resolveChild(file.name + strings[1])
    }

    /**
     * Loads the property file, lets [block] change it and saves it back.
     */
    fun withSession(file: File, block: (PropertyFile) -> Unit) {
        val properties = PropertyFile.FACTORY.parseFile(file)
        block(properties)
        properties.save(file)
    }

    /**
     * Finds the common base path of the source and target paths when each of them
     * is that base followed by its expected suffix.
     */
    fun resolveCommonPath(sourcePath: String?, targetPath: String?): String? {
        if (sourcePath.isNullOrBlank() || targetPath.isNullOrBlank()) return null
        val src = PathNormalizer.normalize(sourcePath)
        val tgt = PathNormalizer.normalize(targetPath)
        val basePath = src.commonPrefixWith(tgt)
        if (src == basePath + strings[11]) {
            if (tgt == basePath + strings[5]) {
                return File(basePath.trimEnd(*charArrayOf())).getCanonicalPath()
            }
        }
        return null
    }

    /**
     * The source and target paths whose common base [resolveCommonPath] finds to be [basePath].
     */
    fun commonPaths(basePath: String): Pair<String, String> = (basePath + strings[11]) to (basePath + strings[5])

    /**
     * Returns the file built by [buildTempFile].
     */
    fun getTempFile(context: Context): File = buildTempFile(context)

    private fun toKeyChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x27).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val ch = chars[i]
            val slot = i % 7
            val magickey = when (slot) {
                0 ->         68
                1 ->        112
                2 ->         84
                3 ->         72
                4 ->         41
                5 ->         41
                else ->     39
            }
            chars[i] = (ch.code xor (key xor magickey)).toChar()
        }
        return String(chars).intern()
    }
}
