/*
 * Finds installed Visual Studio instances and reports each one through addInstance, using three
 * scans in order. The first scan walks registry subkeys under a root key in both hives and both
 * registry views, and passes found install locations to scanPath. The second reads product subkeys
 * in the machine hive whose directory holds a settings file. The third uses the instances from
 * VisualStudio2017.enumerateInstances. Registry key names, value names and log text all come from
 * the strings table, which the companion's init block fills once by fixed index.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class VisualStudioSettingsScanner : PluginScanner() {
    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * Every registry key, value name and log fragment used in finish is looked up here by
         * position, so changing the order of entries changes which keys are read.
         */
        private val strings: Array<String>

        // Builds the string table from its encoded form
        init {
            // The size must match the number of decoded chunks: a 36th chunk would throw, and
            // fewer chunks leave nulls that the unchecked cast at the end lets through as Strings.
            val result = arrayOfNulls<String>(35)
            var index = 0
            var source = ""
            var length = "".length
            var chunk = '\u000b'.code
            var pos = -1
            // Each pass takes `chunk` characters starting after the current position, decodes and
            // stores them, then reads the next length from the character just after that chunk.
            // For example, the first chunk of 11 covers positions 0 to 10 and position 11 holds
            // the next length. Once the first source runs out, the loop switches to a second
            // source with a starting length of 14 and key 47, and it stops when that source ends.
            outer@ while (true) {
                var key = 25
                pos++
                var part = source.substring(pos, pos + chunk)
                var stage = -1
                while (true) {
                    val decoded = decode(key, prepare(part))
                    if (stage == 0) {
                        result[index++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = source[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        result[index++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = source[pos].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunk = '\u000e'.code
                        pos = -1
                    }
                    key = 47
                    pos++
                    part = source.substring(pos, pos + chunk)
                    stage = 0
                }
            }
            strings = result as Array<String>
        }

        /**
         * A one-character chunk is also XORed with 0x3a before decoding, while longer chunks pass
         * unchanged; an empty chunk would throw at chars[0].
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask that repeats every seven positions, so index 7
         * uses the same mask as index 0; with key 25 the first char is XORed with 25 xor 122 = 99.
         * The result is interned, so equal decoded strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 122
                    1 -> 84
                    2 -> 120
                    3 -> 60
                    4 -> 11
                    5 -> 78
                    else -> 58
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun finish() {
        val hklm = RegistryHive.HKLM
        val hkcu = RegistryHive.HKCU
        // HKCU is searched before HKLM, and within each hive the 64-bit view before the 32-bit
        // view, so a subkey present in several places is handled once per place.
        for (hive in listOf(hkcu, hklm)) {
            for (view64 in listOf(true, false)) {
                val rootKey = strings[16]
                for (subKey in FileIo.listSubKeys(hive, rootKey, view64)) {
                    // Only subkeys for which isExcluded returns true are read further.
                    if (isExcluded(subKey)) {
                        val installDir = FileIo.readRegistryValue(hive, rootKey + "\\" + subKey, strings[14], view64)
                        // The install-directory value wins; otherwise the directory two levels
                        // above an existing executable is used, so C:\A\B\x.exe gives C:\A.
                        val location = if (installDir.isNotEmpty()) {
                            installDir
                        } else {
                            val executable = FileIo.readRegistryValue(hive, rootKey + "\\" + subKey, strings[11], view64)
                            if (executable.isNotEmpty()) {
                                val file = File(executable)
                                if (file.exists()) file.parentFile.parent else ""
                            } else {
                                ""
                            }
                        }
                        val name = FileIo.readRegistryValue(hive, rootKey + "\\" + subKey, strings[31], view64)
                        val version = FileIo.readRegistryValue(hive, rootKey + "\\" + subKey, strings[25], view64)
                        // scanPath runs only when location, name and version are all non-empty and
                        // the location exists.
                        if (location != "" && File(location).exists() && name != "" && version != "") {
                            Logger.debug("${strings[19]}$location $name${strings[17]}$version)")
                            scanPath(location, FileIo.readRegistryValue(hive, rootKey + "\\" + subKey, strings[28], view64))
                        }
                    }
                }
            }
        }

        val productsKey = strings[29]
        val settingsName = strings[13]
        for (view64 in listOf(true, false)) {
            for (product in FileIo.listSubKeys(hklm, productsKey, view64)) {
                val productDir = FileIo.readRegistryValue(hklm, productsKey + "" + product, strings[21], view64)
                // The labeled run lets return@check end this product's handling and move on to the
                // next product.
                run check@{
                    if (productDir != "" && File(productDir).exists()) {
                        val settingsFile = File(productDir, settingsName)
                        if (!settingsFile.exists()) {
                            Logger.debug("${strings[15]}$productDir${strings[12]}$settingsFile${strings[20]}")
                            return@check
                        }
                        Logger.debug("${strings[22]}$product${strings[26]}$productDir")
                        // The display name is a fixed prefix plus the StringTable.decodedMap entry
                        // for the product key, or the key itself when the map has none.
                        val displayName = "${strings[33]}${StringTable.decodedMap[product] ?: product}"
                        addInstance(settingsFile, product, "", null, displayName)
                        // Each HKCU subkey that passes these checks adds another instance sharing
                        // the product's settings file, with the text after the product name as its
                        // suffix.
                        for (userKey in FileIo.listSubKeys(hkcu, productsKey, view64)) {
                            if (userKey.startsWith(product)
                                && !userKey.startsWith(product + "")
                                && userKey != product) {
                                val suffix = userKey.drop(product.length)
                                Logger.debug("${strings[18]}$suffix")
                                addInstance(settingsFile, product, suffix, null, displayName)
                            }
                        }
                    }
                }
            }
        }

        for (instance in VisualStudio2017.enumerateInstances()) {
            Logger.debug("${strings[1]}${instance.instanceId} ${instance.displayName} ${instance.version}${strings[7]}${instance.installPath}")
            run check@{
                // An instance is skipped, with an info log, if its install path is missing or if
                // it has no settings file there.
                if (!File(instance.installPath).exists()) {
                    Logger.info("${strings[4]}${instance.installPath}${strings[27]}")
                    return@check
                }
                val settingsFile = File(instance.installPath, strings[9])
                if (!settingsFile.exists()) {
                    Logger.info("${strings[23]}${settingsFile.path}${strings[24]}${strings[10]}${instance.installPath}${strings[30]}")
                    return@check
                }
                addInstance(settingsFile, instance.version, "", instance.instanceId, instance.displayName)
                // Entries in this data directory that start with a prefix built from the first two
                // version parts and the instance id add further instances.
                val dataDir = File(AppPaths.dataDir).resolveChild(strings[2]).resolveChild(strings[6])
                Logger.debug(dataDir.path)
                val parts = instance.version.split(*charArrayOf())
                if (parts.size >= 2) {
                    val prefix = parts[0] + "" + parts[1] + "" + instance.instanceId
                    val found = dataDir.listFiles(PatternDirectoryFilter(prefix))
                    // listFiles returns null when the directory is missing or unreadable, and that
                    // case yields no extra names.
                    val names = if (found != null) {
                        val collected = ArrayList<String>(found.size)
                        for (entry in found) {
                            collected.add(entry.name)
                        }
                        collected.toList()
                    } else {
                        emptyList<String>()
                    }
                    for (name in names) {
                        // The exact prefix is already covered by the main instance, so only longer
                        // names count, and their remaining text becomes the suffix.
                        if (name == prefix || !name.startsWith(prefix)) {
                            continue
                        }
                        val suffix = name.drop(prefix.length)
                        Logger.debug(strings[5] + dataDir.resolveChild(name).path)
                        addInstance(settingsFile, instance.version, suffix, instance.instanceId, instance.displayName)
                    }
                }
            }
        }
    }

    // Adds the Visual Studio [product] found here, described by the catalog entry of that product; none without one.
    private fun addInstance(launcher: File, product: String, suffix: String, prefix: String?, displayName: String) {
        // The lookup key is a registry product subkey in the second scan and the instance version
        // string in the third.
        val entry = entriesByName[product] ?: return
        addResult(Allowlists.create(entry, launcher, product, suffix, prefix, displayName))
    }
}
