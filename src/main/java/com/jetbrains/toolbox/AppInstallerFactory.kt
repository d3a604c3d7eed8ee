/*
 * Picks a platform-specific installer and runs external programs found on the search path, and
 * holds a small string table built when the object is first used. createInstaller tests the
 * platform flags in a fixed order and returns the matching InstallerBase subclass. runIfOnPath
 * looks a program up and launches it from the install root. decodeStrings fills the table by
 * reading length-prefixed chunks and passing each through toKeyChars and decodeString.
 */
package com.jetbrains.toolbox

import java.io.File


object AppInstallerFactory {
    // string table, stored as XOR-encoded chunks and decoded when the object is initialised
    private val strings: Array<String> = decodeStrings()

    /**
     * Windows is checked before Linux and Mac, so the first true flag wins; if none is true, the
     * method throws instead of returning.
     */
    fun createInstaller(argumentList: ArgumentList, appFile: File): InstallerBase {
        if(PlatformInfo2.isWindows){
            return WindowsAppInstaller(argumentList,appFile )
        }

        if(PlatformInfo2.isLinux){
            return SelfUpdater(argumentList,appFile )
        }

        if(PlatformInfo2.isMac){
            return SystemIntegration(argumentList, appFile)
        }
        throw IllegalStateException(strings[1])
    }

    /**
     * Returns true as soon as the program is found and launched, with the install root as working
     * directory; the outcome of the run is not checked.
     */
    fun runIfOnPath(program: String, vararg args: String): Boolean {
        val appPath = AppPaths.findOnPath(program)

        if(appPath != null) {
            ProcessTools.execute(appPath, args.toList(), AppPaths.installRoot)
            return true
        }
        return false
    }

    /**
     * Only a one-character chunk is changed here, by XOR-ing its single character with 0x7f;
     * longer chunks pass through untouched.
     */
    private fun toKeyChars(text: String): CharArray {
        val chars = text.toCharArray()
        if(chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        return chars
    }

    /**
     * The mask depends on index % 7, and indexes 5 and 6 share 127. For example, with key 103 at
     * index 8, 8 % 7 = 1 selects mask 37, and 103 xor 37 = 66 is XOR-ed into that character.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 10
                1 -> 37
                2 -> 78
                3 -> 3
                4 -> 126
                5 -> 127
                else -> 127
            }

            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    /**
     * Two passes run, the first with key 103 and initial chunk length 7, the second with key 92
     * and length 10. After each chunk, the next character gives the following chunk's length, and
     * lastPart stops the loop after the second pass.
     */
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        var data = ""
        var dataLength = "".length
        var chunkLength = 7
        var position = -1
        var key = 103
        var lastPart = false

        while (true) {
            position++
            val chunk = data.substring(position, position + chunkLength)
            decoded[count++] = decodeString(key, toKeyChars(chunk))
            position += chunkLength
            if (position < dataLength) {
                // each chunk is preceded by its length
                chunkLength = data[position].code
                continue
            }
            if (lastPart) {
                break
            }
            data = ""
            dataLength = "".length
            chunkLength = 10
            position = -1
            key = 92
            lastPart = true
        }

        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }


}
