/*
 * Replaces an installed directory with a copy of a source directory and runs the platform steps
 * around that update. The source comes from an environment variable or the plugins directory.
 * installFromPath copies the source into a temporary sibling of the destination, deletes the old
 * destination, renames the copy into place and passes the outcome to installFile. The other
 * overrides choose actions by what is found on the PATH or in the environment. Every message and
 * name comes from strings9, which the companion builds once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class SelfUpdater(
  args: ArgumentList, file: File,
  private val path: String = System.getenv(strings9[37]) ?: AppPaths.pluginsDir.absolutePath
) : InstallerBase(args, file) {
  override fun installFromPath(path: String) {
    val realDir = resolveRealDir()
    realDir.mkdir()

    // An empty path means no process is waited on; the destination is then a child of the resolved
    // directory, named like the plugins directory.
    val realPath = if (path.isNotEmpty()) {
      // give a still running target some time to exit before replacing it
      var timeout = 3000
      // Polls once per second, so with 3000 the wait is at most three sleeps, about three seconds,
      // before replacing anyway.
      while (timeout > 0 && ProcessTools.scanForMatches(listOf(path))) {
        Thread.sleep(1000)
        timeout -= 1000
      }
      path
    } else {
      realDir.resolveChild(AppPaths.pluginsDir.name).absolutePath
    }

    Logger.debug(strings9[15] + realPath)
    // The temporary copy sits beside the destination, so the later rename stays in one parent
    // directory.
    val tempPath = realPath + strings9[17]

    var succeeded = true

    try {
      // Overwrite is on, so leftovers from an earlier failed attempt at tempPath are replaced.
      File(this.path).copyRecursively(File(tempPath), true)
    } catch (e: Throwable) {
      Logger.warn(strings9[2] + this.path + strings9[14] + tempPath)
      succeeded = false
    }

    val currentDest = File(realPath)

    // The old destination is deleted only after a successful copy, so a failed copy leaves it in
    // place.
    if (succeeded && currentDest.exists()) {
      succeeded = currentDest.deleteRecursively()
      if (!succeeded) {
        Logger.warn(strings9[8] + realPath)
      }
    }

    if (succeeded) {
      // renameTo reports failure by returning false rather than by throwing.
      succeeded = File(tempPath).renameTo(currentDest)
      if (!succeeded) {
        Logger.warn(strings9[3] + tempPath + strings9[26] + realPath)
      }
    }

    // This runs whatever the outcome, so a kept old destination is also marked executable.
    currentDest.setExecutable(true)

    // resolveRealDir is called again here rather than reusing realDir.
    installFile(resolveRealDir(), succeeded)

    if (!succeeded) {
      fail(strings9[9])
    }
  }

  override fun rollback() {
    // The target is resolved before applyUpdate(false) runs, then deleted after it.
    val target = AppPaths.binDir.resolveChild(strings9[56])
    applyUpdate(false)
    target.delete()
  }

  override fun applyIfEnabled(shouldFailIfAbsent: Boolean) {
    // Nothing happens once the first flag is set. When this.path lies outside the resolved
    // directory, the code reinstalls from the stored value and throws, so super is not reached.
    if (!state.hasFirstFlag()) {
      if (!this.path.startsWith(resolveRealDir().absolutePath)) {
        Logger.debug(strings9[57])
        installFromPath(state.getStringValue())
        throw ToolboxException(strings9[48])
      } else {
        commandRunner.install()
      }

      super.applyIfEnabled(shouldFailIfAbsent)
    }
  }

  private fun resolveRealDir(): File {
    val linkedDir = AppPaths.installDir.resolveChild(strings9[22])
    return try {
      // toRealPath follows symbolic links; if it throws, for example because the link is missing,
      // the unresolved path is returned.
      val realFile = linkedDir.toPath().toRealPath().toFile()
      Logger.debug(strings9[43] + realFile)
      realFile
    } catch (e: Throwable) {
      Logger.debug(strings9[27] + e.message)
      linkedDir
    }
  }

  override fun applyUpdate(transactionFinished: Boolean) {
    if (transactionFinished) {
      val targetDir = AppPaths.toolboxHome.resolveChild(strings9[47])
      if (!targetDir.exists()) {
        targetDir.mkdir()
      }

      commandRunner.prepareEnvironment(targetDir, true)
    } else {
      AppPaths.toolboxHome.resolveChild(strings9[35]).resolveChild(
        strings9[33]
      ).delete()
    }
  }

  /**
   * A tool that opens the path itself is preferred; otherwise its parent directory is opened; with
   * neither tool found nothing runs.
   */
  override fun applyPath(path: String) {
    val fileOpener = AppPaths.findOnPath(strings9[32])

    if (fileOpener != null) {
      ProcessTools.executeAsUser(
        fileOpener, listOf(path), null, mode = ExecutionMode.RunAsUser
      )
    } else {
      val dirOpener = AppPaths.findOnPath(strings9[10])

      if (dirOpener != null) {
        ProcessTools.executeAsUser(
          dirOpener, listOf(File(path).parent), null, mode = ExecutionMode.RunAsUser
        )
      }
    }
  }

  override fun checkPathAllowed(path: String) {
    if (AppInstallerFactory.runIfOnPath(strings9[46], path)) return

    // The second lookup is tried only when the user home variable contains the marker, compared
    // without regard to case.
    if (PlatformInfo2.userHomeEnv.contains(strings9[1], true) && AppInstallerFactory.runIfOnPath(strings9[25], path)) return

    Logger.debug(strings9[24] + path + strings9[55])
    super.checkPathAllowed(path)
  }

  override val productName: String get() {
    val actualBinary = AppPaths.findOnPath(strings9[11])
    return if (actualBinary != null && actualBinary.isFile && actualBinary.exists()) {
      strings9[34]
    } else {
      strings9[4]
    }
  }

  override fun createOperation(valueStore: ValueStore): ToolboxAppInstaller {
    return ToolboxAppInstaller(AppPaths.binDir.path, valueStore)
  }

  /**
   * Checks run in order: prefix match, case-insensitive substring, then exact value; anything else
   * is only logged.
   */
  override fun clearState() {
    val environment = System.getenv(strings9[51]) ?: ""
    if (environment.startsWith(strings9[0])) {
      commandRunner.runFirstFound(listOf(strings9[13]), listOf(strings9[53]))
    } else if (environment.contains(strings9[16], true)) {
      commandRunner.runFirstFound(listOf(strings9[54], strings9[36]), listOf(strings9[6]))
    } else when (environment) {
      strings9[31] -> commandRunner.runFirstFound(listOf(strings9[38]), listOf(strings9[6]))
      strings9[28] -> commandRunner.runFirstFound(listOf(strings9[44]))
      strings9[7] -> commandRunner.runFirstFound(listOf(strings9[18], strings9[19]), listOf(strings9[40]))
      else -> Logger.info(strings9[50] + environment)
    }
  }

  companion object {
    /**
     * Companion properties initialise in declaration order, so the table exists before
     * commandRunner is set.
     */
    private val strings9: Array<String> = decrypt()
    val commandRunner = SetupRunner

    // Strings are stored packed and masked; they are unpacked once when the class loads.
    private fun decrypt(): Array<String> {
      // Each record is a run of characters whose length comes from the character that follows the
      // previous run. The first run has length 5. After the first block is used up, a second block
      // starts with length 0x19 and key 63.
      val result = arrayOfNulls<String>(58)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 5
      var pos = -1
      var key = 1
      var lastPart = false
      while (true) {
        pos++
        result[count++] = xorDecode(key, prepareChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = data[pos].toInt()
        } else if (lastPart) {
          break
        } else {
          // the second block uses another key
          data = ""
          length = data.length
          chunk = 0x19
          pos = -1
          key = 63
          lastPart = true
        }
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Only one-character strings get this extra 0x17 mask.
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x17).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles with period seven and is combined with the key. For index 8 with key 1,
        // 8 % 7 = 1 gives 33, and 1 xor 33 = 32.
        val mask = when (index % 7) {
          0 -> 122
          1 -> 33
          2 -> 98
          3 -> 21
          4 -> 77
          5 -> 64
          else -> 23
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
