/*
 * Detects installed products by matching small entry files found on disk against a catalog of
 * known product parameters. scanEntries indexes each ProductInfo's signed JSON by name and
 * collects lowercase keywords, then calls the subclass hook finish. In finish, subclasses can call
 * scanPath and addResult. scanPath leads to loadEntry, which builds a Context from a per-install
 * copy of the catalog entry. loadEntry and addResult both append to the shared results list that
 * scanEntries returns, and isExcluded tests paths against the collected keywords.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.io.IOException
import java.util.Locale
import org.tinylog.kotlin.Logger

/**
 * Collects product entries and detects installed products from the entry files found on disk.
 */
abstract class PluginScanner {
  companion object {
    /**
     * Filled once in the companion init and indexed by position for every JSON key, path part and
     * log text used below.
     */
    private val strings: Array<String>

    init {
      // Decodes the string table.
      val decoded = arrayOfNulls<String>(56)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = '\n'.code
      var pos = -1
      var key = 67
      var secondBlob = false
      while (true) {
        pos++
        val chunk = blob.substring(pos, pos + chunkLength)
        decoded[count++] = decodeString(key, toCharBuffer(chunk))
        pos += chunkLength
        if (pos < blobLength) {
          chunkLength = blob[pos].code
          continue
        }
        if (secondBlob) {
          break
        }
        blob = ""
        blobLength = "".length
        chunkLength = '5'.code
        pos = -1
        key = 108
        secondBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    /**
     * A chunk of exactly one character gets an extra XOR with 61 before the general decoding;
     * longer chunks are returned unchanged.
     */
    private fun toCharBuffer(encoded: String): CharArray {
      val pool = encoded.toCharArray()
      if (pool.size < 2) {
        pool[0] = (pool[0].code xor 61).toChar()
      }
      return pool
    }

    /**
     * Each character is XORed with the key combined with a mask that repeats every seven
     * positions, and the result is interned.
     */
    private fun decodeString(i: Int, cs: CharArray): String {
      val n = cs.size
      var i = i
      for (j in 0 until n) {
        val c = cs[j]
        val mask =
            when {
              j % 7 == 0 -> 58
              j % 7 == 1 -> 70
              j % 7 == 2 -> 54
              j % 7 == 3 -> 39
              j % 7 == 4 -> 7
              j % 7 == 5 -> 1
              else -> 61
            }
        cs[j] = (c.code xor (i xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }

  /**
   * Filled only by scanEntries and read by loadEntry; it is never cleared, so names from earlier
   * scans stay available.
   */
  protected val entriesByName = mutableMapOf<String, ObjectNode>()
  /**
   * Only appended to, never cleared, so keywords from every earlier scan keep affecting
   * isExcluded.
   */
  private val keywords = mutableListOf<String>()
  private val results = mutableListOf<Context>()

  fun scanEntries(list: List<ProductInfo>): List<Context> {
    // The returned list is this same instance, so a later scan also empties the list an earlier
    // caller holds.
    results.clear()
    list.forEach {
      try {
        val app = it.withSignature()
        val name = app.get(strings[4])?.asObject()?.get(strings[22])?.asText("")
        if (!name.isNullOrEmpty()) {
          val existing = entriesByName[name]
          if (existing != null) {
            val version =
                existing
                    .get(strings[39])
                    .asObject()
                    .get(strings[15])
                    .optInt(0)
            // Only a strictly lower versionCode is skipped: with a stored version of 5, an
            // incoming 4 is dropped but an incoming 5 replaces the entry.
            if (it.versionCode < version) {
              return@forEach
            }
          }
          entriesByName[name] = app
          // Extract keywords:
          val displayName: String = it.displayName
          // Words of four or more characters are kept, so a display name of "Foo Barista Edition"
          // adds "barista" and "edition" but not "foo".
          displayName
              .split(" ")
              .filter { it.isNotBlank() }
              .map { it.trim().lowercase(Locale.getDefault()) }
              .forEach { word ->
                if (word.length > 3) {
                  keywords.add(word)
                }
              }
          it.channel.lowercase(Locale.getDefault()).let { chan ->
            if (chan.length > 3) {
              keywords.add(chan)
            }
          }
        }
      } catch (t: Throwable) {
        // Any failure skips only this entry, and the loop goes on with the rest.
        Logger.warn(t, "${strings[32]}${it.name} ${it.channel}${strings[42]}${t.message}")
      }
    }
    Logger.debug("${strings[9]}${entriesByName.keys.joinToString(strings[14])}")
    Logger.debug("${strings[17]}${keywords.joinToString(strings[38])}")
    finish()
    return results
  }

  abstract fun finish()

  /**
   * Three fixed substrings are checked without regard to case, then any keyword contained in the
   * lowercased entry also excludes it.
   */
  protected fun isExcluded(entry: String): Boolean {
    if (entry.contains(strings[16], true)) {
      return true
    }
    if (entry.contains(strings[6], true)) {
      return true
    }
    if (entry.contains(strings[23], true)) {
      return true
    }
    entry.lowercase(Locale.getDefault()).let { entryLowercase ->
      keywords.forEach {
        if (it.length > 3) {
          if (entryLowercase.contains(it)) {
            return true
          }
        }
      }
    }
    return false
  }

  /**
   * @param expectedChannelNamePart path of the launcher file to use when it exists; otherwise the
   * product's default launcher below [path] is used. Not used on macOS.
   */
  protected fun scanPath(path: String, expectedChannelNamePart: String? = null) {
    if (path.isEmpty()) {
      return
    }
    val folder = File(path)
    if (!folder.exists()) {
      return
    }
    // On macOS only paths with the fixed prefix are scanned, and no launcher path is passed on.
    if (PlatformInfo2.isMac) {
      if (!path.startsWith(strings[12])) {
        return
      }
      loadEntry(folder.canonicalPath, File(folder, strings[34]).absolutePath)
      return
    }
    loadEntry(
        folder.canonicalPath,
        File(folder, strings[53]).absolutePath,
        expectedChannelNamePart)
  }

  private fun loadEntry(path: String, entryPath: String, expectedLauncherName: String? = null) {
    val entryFile = File(entryPath)
    val exists = entryFile.exists()
    Logger.debug("${strings[11]}$entryPath${strings[3]}$exists")
    if (!exists) {
      return
    }
    if (entryFile.length() > 1024) { // Too big for textual entry.
      Logger.info("$entryPath${strings[24]}")
      return
    }
    val entryId =
        try {
          entryFile.readText()
        } catch (e: IOException) {
          Logger.info(e)
          return
        }
    Logger.debug("${strings[50]}$path${strings[28]}$entryId")
    val entryDataFile = entryFile.parentFile.resolveChild(strings[37])
    val entryIdFields = entryId.split("")
    // The entry id must consist of exactly two parts.
    if (entryIdFields.size != 2) {
      return
    }
    var entryData: InstanceInfo? = null
    // Does file exist?
    if (entryDataFile.exists())
        try {
          entryData =
              config.decodeFromString(InstanceInfo.serializer(), entryDataFile.readText())
        } catch (t: Throwable) {
          Logger.info(t, strings[5])
        }
    // Fall back to the values taken from the entry id.
    entryData = entryData ?: InstanceInfo(entryIdFields[1], entryIdFields[1], entryIdFields[0])
    // An entry naming a product missing from the catalog produces no result.
    val knownParameters = entriesByName[entryData.name]
    if (knownParameters == null) {
      Logger.info("${strings[8]}${entryData.name}")
      return
    }
    // Copied because the same catalog entry can match several installs, and the puts below must
    // not leak into it.
    val baseParameters = knownParameters.deepCopy()
    val launchParams = baseParameters.get(strings[19]).asObject()
    if (PlatformInfo2.isMac) {
      launchParams.put(strings[25], false)
    }
    baseParameters.put(strings[18], entryData.buildNumber)
    baseParameters.put(strings[1], entryData.version)
    baseParameters.set<JsonNode>(strings[26], launchParams)
    val defaultConfigFile =
        baseParameters.get(strings[26]).asObject().get(strings[45]).optString("")
    // A configured default config file that is missing under the install path rejects the whole
    // install.
    if (defaultConfigFile.isNotEmpty() && File(path, defaultConfigFile).isFile.not()) {
      Logger.debug("${strings[31]}$entryId${strings[29]}$defaultConfigFile")
      return
    }
    // Use the given launcher file if it exists, otherwise the product's default one.
    val launcherFile =
        if (expectedLauncherName != null) File(expectedLauncherName) else null
    val launcher =
        when {
          (launcherFile?.exists() ?: false) -> {
            launcherFile!!
          }
          else -> {
            File(path).resolveChild(strings[21]).resolveChild(strings[10])
          }
        }
    // A missing launcher is only logged on Windows; on every platform the install is still added.
    if (PlatformInfo2.isWindows && !launcher.exists()) {
      Logger.info("${strings[51]}$path")
    }
    // The launcher path passed here is null whenever the chosen file does not exist.
    val env =
        Context.create(
            baseParameters,
            path,
            displayedVersion = "${strings[46]}${entryData.version}",
            launcher.takeIf { it.exists() }?.canonicalPath)
    Logger.debug("${strings[52]}$env${strings[41]}$path")
    results.add(env)
  }

  /**
   * loadEntry appends without this check; only results added through here are validated.
   */
  protected fun addResult(o: Context) {
    if (!o.isValid) {
      // Entries that fail validation are not added.
      Logger.warn("${strings[33]}${o.name}")
      return
    }
    results.add(o)
  }
}
