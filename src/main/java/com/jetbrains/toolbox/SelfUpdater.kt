package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class SelfUpdater(
  args: ArgumentList, file: File,
  private val path: String = System.getenv(strings[37]) ?: AppPaths.pluginsDir.absolutePath
) : InstallerBase(args, file) {
  override fun installFromPath(path: String) {
    val realDir = resolveRealDir()
    realDir.mkdir()

    val realPath = if (path.isNotEmpty()) {
      // give a still running target some time to exit before replacing it
      var timeout = 3000
      while (timeout > 0 && ProcessTools.scanForMatches(listOf(path))) {
        Thread.sleep(1000)
        timeout -= 1000
      }
      path
    } else {
      realDir.resolveChild(AppPaths.pluginsDir.name).absolutePath
    }

    Logger.debug(strings[15] + realPath)
    val tempPath = realPath + strings[17]

    var succeeded = true

    try {
      File(this.path).copyRecursively(File(tempPath), true)
    } catch (e: Throwable) {
      Logger.warn(strings[2] + this.path + strings[14] + tempPath)
      succeeded = false
    }

    val currentDest = File(realPath)

    if (succeeded && currentDest.exists()) {
      succeeded = currentDest.deleteRecursively()
      if (!succeeded) {
        Logger.warn(strings[8] + realPath)
      }
    }

    if (succeeded) {
      succeeded = File(tempPath).renameTo(currentDest)
      if (!succeeded) {
        Logger.warn(strings[3] + tempPath + strings[26] + realPath)
      }
    }

    currentDest.setExecutable(true)

    installFile(resolveRealDir(), succeeded)

    if (!succeeded) {
      fail(strings[9])
    }
  }

  override fun rollback() {
    val target = AppPaths.binDir.resolveChild(strings[56])
    applyUpdate(false)
    target.delete()
  }

  override fun applyIfEnabled(shouldFailIfAbsent: Boolean) {
    if (!state.hasFirstFlag()) {
      if (!this.path.startsWith(resolveRealDir().absolutePath)) {
        Logger.debug(strings[57])
        installFromPath(state.getStringValue())
        throw ToolboxException(strings[48])
      } else {
        commandRunner.install()
      }

      super.applyIfEnabled(shouldFailIfAbsent)
    }
  }

  private fun resolveRealDir(): File {
    val linkedDir = AppPaths.installDir.resolveChild(strings[22])
    return try {
      val realFile = linkedDir.toPath().toRealPath().toFile()
      Logger.debug(strings[43] + realFile)
      realFile
    } catch (e: Throwable) {
      Logger.debug(strings[27] + e.message)
      linkedDir
    }
  }

  override fun applyUpdate(transactionFinished: Boolean) {
    if (transactionFinished) {
      val targetDir = AppPaths.toolboxHome.resolveChild(strings[47])
      if (!targetDir.exists()) {
        targetDir.mkdir()
      }

      commandRunner.prepareEnvironment(targetDir, true)
    } else {
      AppPaths.toolboxHome.resolveChild(strings[35]).resolveChild(
        strings[33]
      ).delete()
    }
  }

  override fun applyPath(path: String) {
    val fileOpener = AppPaths.findOnPath(strings[32])

    if (fileOpener != null) {
      ProcessTools.executeAsUser(
        fileOpener, listOf(path), null, mode = ExecutionMode.RunAsUser
      )
    } else {
      val dirOpener = AppPaths.findOnPath(strings[10])

      if (dirOpener != null) {
        ProcessTools.executeAsUser(
          dirOpener, listOf(File(path).parent), null, mode = ExecutionMode.RunAsUser
        )
      }
    }
  }

  override fun checkPathAllowed(path: String) {
    if (AppInstallerFactory.runIfOnPath(strings[46], path)) return

    if (PlatformInfo2.userHomeEnv.contains(strings[1], true) && AppInstallerFactory.runIfOnPath(strings[25], path)) return

    Logger.debug(strings[24] + path + strings[55])
    super.checkPathAllowed(path)
  }

  override val productName: String get() {
    val actualBinary = AppPaths.findOnPath(strings[11])
    return if (actualBinary != null && actualBinary.isFile && actualBinary.exists()) {
      strings[34]
    } else {
      strings[4]
    }
  }

  override fun createOperation(valueStore: ValueStore): ToolboxAppInstaller {
    return ToolboxAppInstaller(AppPaths.binDir.path, valueStore)
  }

  override fun clearState() {
    val environment = System.getenv(strings[51]) ?: ""
    if (environment.startsWith(strings[0])) {
      commandRunner.runFirstFound(listOf(strings[13]), listOf(strings[53]))
    } else if (environment.contains(strings[16], true)) {
      commandRunner.runFirstFound(listOf(strings[54], strings[36]), listOf(strings[6]))
    } else when (environment) {
      strings[31] -> commandRunner.runFirstFound(listOf(strings[38]), listOf(strings[6]))
      strings[28] -> commandRunner.runFirstFound(listOf(strings[44]))
      strings[7] -> commandRunner.runFirstFound(listOf(strings[18], strings[19]), listOf(strings[40]))
      else -> Logger.info(strings[50] + environment)
    }
  }

  companion object {
    private val strings: Array<String> = decrypt()
    val commandRunner = SetupRunner

    // Strings are stored packed and masked; they are unpacked once when the class loads.
    private fun decrypt(): Array<String> {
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
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x17).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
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
