/*
 * Carries out one action, chosen by the product settings, on an archive file against a cache
 * directory. It first checks that both exist, then dispatches to methods that copy the archive,
 * run external tools on it through ProcessRunner, or rename a copy and mark it executable. Which
 * path runs also depends on the platform that PlatformInfo2 reports, and several paths fail
 * outright on the wrong platform. After some paths, cleanCacheDir flattens the cache directory by
 * as many levels as the product build number. Every message, argument and tool name comes from a
 * string table that the companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

@Suppress("HardCodedStringLiteral")
class ToolboxUpdater(
  private val product: ProductInfo,
  private val archiveFile: File,
  private val cacheDir: File
) {
  /**
   * Both canonical paths are resolved once at construction, so the constructor can throw an
   * IOException if either path cannot be resolved.
   */
  private val cacheDirPath = cacheDir.canonicalPath

  private val archivePath = archiveFile.canonicalPath

  /**
   * fail must return Nothing, because findInstaller ends with it and returns no value; each check
   * here therefore stops before any action runs.
   */
  fun performAction() {
    Logger.trace("${strings[3]}$archivePath${strings[76]}$cacheDirPath")
    if (!cacheDir.exists())
      fail("${strings[67]}$cacheDirPath${strings[9]}")
    if (!archiveFile.exists())
      fail("${strings[1]}${archiveFile.name}${strings[41]}")
    when (val action = product.settings.action) {
      strings[68] -> dispatchInstall()
      strings[24] -> startUpdate()
      strings[56], strings[51] -> removeLegacyFile()
      strings[30] -> runInTempDir()
      strings[32] -> {
        val executableFileName = prepareExecutableCopy()
        val file = File(executableFileName)
        // The second argument limits the executable bit to the owner. The rename below keeps the
        // copy in the cache directory but gives it the name from the settings.
        if (!file.setExecutable(true, true))
          fail("${strings[61]}${file.name}")

        val filePathWithNewName = File(file.parent, product.settings.fileName)
        if (!file.renameTo(filePathWithNewName)) {
          fail("${strings[45]}${file.name}${strings[16]}$filePathWithNewName")
        }
      }
      // These two actions only copy the archive. The copy is neither marked executable nor
      // renamed.
      strings[71], strings[43] -> prepareExecutableCopy()
      else -> fail("${strings[49]}$action")
    }
  }

  /**
   * The receiver is the program to run, so call sites read as tool.runProcess(args).
   */
  fun File.runProcess(arguments: List<String>) {
    ProcessRunner.execute(this, arguments)
  }

  fun prepareExecutableCopy(): String {
    // The target name is the product name followed by the channel, with a suffix from the table
    // added only on Windows. Passing true to copyTo overwrites any file already there.
    val executableFile = cacheDir.resolveChild("${product.name}${product.channel}${if (PlatformInfo2.isWindows) strings[69] else ""}")
    Logger.trace("${strings[8]}${executableFile}")
    try {
      archiveFile.copyTo(executableFile, true)
    } catch (t: Throwable) {
      // Any copy failure becomes a fail that names the target path; the caught throwable is not
      // passed on.
      fail("${strings[54]}$executableFile")
    }
    return executableFile.absolutePath
  }

  fun removeLegacyFile() {
    if (!PlatformInfo2.isWindows)
      fail(strings[36])

    // The update is applied before the extra file is removed. The result of delete is ignored.
    applyUpdate()

    val oldLegacyFile = cacheDir.resolveChild(strings[39])
    if (oldLegacyFile.exists())
      oldLegacyFile.delete()

    cleanCacheDir()
  }

  fun runInTempDir() {
    if (!PlatformInfo2.isMac)
      fail(strings[53])
    else {
      // The tool is looked up on the path first and falls back to a fixed location.
      val tool = AppPaths.findOnPath(strings[47]) ?: File(strings[64])
      val tempDir = Files.createTempDirectory(strings[72]).toFile()
      try {
        Logger.debug("${strings[48]}${tempDir.canonicalPath}")
        // a failure of this first run is ignored
        try {
          tool.runWithSource(tempDir)
        } catch (t: Throwable) {
        }
        val commandName = strings[5]
        try {
          tool.runProcess(listOf(strings[22], strings[60], strings[6], strings[66], strings[73], strings[11], tempDir.canonicalPath, archivePath))
        } catch (t: Throwable) {
          fail("$commandName${strings[26]}${t.message}", t)
        }
        // Runs only if the extraction call succeeded, because fail stops the method otherwise.
        runWithTargetPath(tempDir)
      } finally {
        // This second run with the temp dir happens whether or not the steps above succeeded.
        tool.runWithSource(tempDir)
        tempDir.delete()
      }
    }
  }

  fun runWithTargetPath(tempDir: File) {
    val child = tempDir.findSingleChild()

    val launcher = AppPaths.findOnPath(strings[25]) ?: File(strings[17])
    val commandName = strings[23]
    try {
      launcher.runProcess(listOf(strings[50], child.absolutePath, cacheDirPath))
    } catch (t: Throwable) {
      fail("$commandName${strings[20]}${t.message}", t)
    }
  }

  fun File.runWithSource(tempDir: File) {
    runProcess(listOf(strings[37], strings[70], tempDir.canonicalPath))
  }

  fun dispatchInstall() {
    if (PlatformInfo2.isWindows) {
      installFromArchive()
    } else {
      launchDefault()
    }
  }

  fun installFromArchive() {
    val installer = findInstaller()

    val tmpDir = Files.createTempDirectory(strings[65]).toFile()
    try {
      // The first run unpacks into a fresh temp directory. Exactly one top-level entry is
      // required, and that entry is then passed to a second run whose target is the cache
      // directory. For example, with two entries the method fails and lists both names.
      installer.runProcess(listOf("", strings[52], "${strings[57]}${tmpDir.canonicalPath}", archivePath))
      val list = tmpDir.list()
      if (list.size != 1)
        fail("${strings[4]}${tmpDir.list()?.joinToString(strings[42])}")

      val installationFolder = list.single()
      installer.runProcess(listOf("", strings[52], "${strings[57]}${cacheDirPath}", tmpDir.resolveChild(installationFolder).absolutePath))
    } finally {
      // Runs in finally, so the temp extraction is removed even when either run fails.
      tmpDir.deleteRecursively()
    }
  }

  fun startUpdate() {
    if (PlatformInfo2.isWindows) {
      applyUpdate()
    } else launchUpdater()

    // Runs after both platform branches.
    cleanCacheDir()
  }

  fun applyUpdate() {
    val installer = findInstaller()
    installer.runProcess(listOf("", strings[13], "${strings[21]}${cacheDirPath}", archivePath))
  }

  fun launchUpdater() {
    val args = listOf(archivePath, strings[19], cacheDirPath)
    if (PlatformInfo2.isLinux) {
      // On Linux a bundled executable under the install root takes precedence, and the return
      // skips the path lookup.
      val bundledExecutable = File(AppPaths.installRoot, strings[77])
      if (bundledExecutable.exists()) {
        bundledExecutable.runProcess(args)
        return
      }
    }

    // The !! throws NullPointerException when the program is not on the path.
    val executable = AppPaths.findOnPath(strings[31])!!
    executable.runProcess(args)
  }

  fun launchDefault() {
    var args = listOf(strings[40], archivePath, strings[35], cacheDirPath)
    val build = product.build
    // The build number is added as an argument only when it is positive. Build 0 gives four
    // arguments and build 3 gives five.
    if (build > 0)
      args = args + "${strings[18]}${build}"

    val executable = AppPaths.findOnPath(strings[29])!!
    executable.runProcess(args)
  }

  // moves the contents of the directories under the cache directory up into the cache directory, once per level
  fun cleanCacheDir() {
    val skipLevels = product.build

    // A build of zero or less leaves the cache untouched. For example, with build 2 and a cache
    // holding a/b/f, the first pass moves b into the cache and deletes a. The second pass moves f
    // up and deletes b.
    if (skipLevels > 0) {
      repeat(skipLevels) {
        // A failed listing here or below returns from the whole method, not just from the current
        // pass.
        val children = cacheDir.listFiles() ?: return

        children.forEach {
          if (it.isDirectory) {
            val list = it.listFiles() ?: return
            for (child in list) {
              val toTarget = cacheDir.resolveChild(child.name)
              child.moveFile(toTarget)
            }

            // A failed deletion is only logged, and the next pass continues.
            val success = it.deleteRecursively()
            if (!success) {
              Logger.warn("${strings[46]}$it")
            }
          } else {
            it.moveFile(cacheDir)
          }
        }
      }
    }
  }

  /**
   * Checks the install root first, then a location under a system property, and fails if neither
   * exists.
   */
  fun findInstaller(): File {
    val fileInInstallRoot = File(AppPaths.installRoot, strings[7])
    if (fileInInstallRoot.exists())
      return fileInInstallRoot

    val fallbackFile = File(System.getProperty(strings[10]), strings[12])
    if (fallbackFile.exists())
      return fallbackFile

    fail(strings[44])
  }

  companion object {
    /**
     * Filled once when the companion is initialised. Every index used above must be below 78.
     */
    private val strings: Array<String>

    // builds the string table of this class from its encoded form
    init {
      val decoded = arrayOfNulls<String>(78)
      var index = 0
      var source = ""
      var length = "".length
      var chunkLength = '\u0005'.code
      var position = -1
      outer@ while (true) {
        var key = 87
        position++
        var chunk = source.substring(position, position + chunkLength)
        var lastSource = false
        while (true) {
          // Early chunks are decoded with key 87 and later ones with key 95.
          val value = decode(key, prepareChars(chunk))
          decoded[index++] = value
          position += chunkLength
          if (lastSource) {
            if (position >= length) break@outer
            chunkLength = source[position].code
          } else {
            if (position < length) {
              chunkLength = source[position].code
              continue@outer
            }
            source = ""
            length = "".length
            chunkLength = '\u0004'.code
            position = -1
          }
          key = 95
          position++
          chunk = source.substring(position, position + chunkLength)
          lastSource = true
        }
      }
      // The unchecked cast relies on all 78 slots having been assigned.
      @Suppress("UNCHECKED_CAST")
      val table = decoded as Array<String>
      strings = table
    }

    private fun prepareChars(value: String): CharArray {
      val chars = value.toCharArray()
      // A one-character chunk is XORed with 4 before the main decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 4).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        // The mask repeats every seven characters. For position 8 the mask is 93 (8 mod 7 is 1),
        // so with key 87 each character is XORed with 87 xor 93, which is 10.
        val mask = when (position % 7) {
          0 -> 127
          1 -> 93
          2 -> 77
          3 -> 113
          4 -> 89
          5 -> 32
          else -> 4
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      // intern returns the canonical instance of each decoded string.
      return String(chars).intern()
    }
  }
}
