/*
 * Runs activation of a tool Context as a zero-argument task. It asks the controller to activate
 * the active context under the progress controller. If that throws, it logs, shows an error,
 * reports status entry 0 and returns. Otherwise it calls openWith on the installed registry, lets
 * each plugin install from previous into active, saves the tool's metadata and reports status
 * entry 1. The finally block refreshes the installer and releases the task whether the try returns
 * early, completes or throws.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.kotlin.Logger

internal class LaunchTask(
  val appController: AppController,
  val active: Context,
  private val task: ProgressController,
  val tool: ItemEntry,
  val previous: Context
) : Lambda<Unit>(0), () -> Unit {

  override fun invoke() {
    execute()
  }

  fun execute() {
    try {
      try {
        appController.activate(active, task)
        Logger.trace(strings[3] + active + strings[6])
      } catch (e: Throwable) {
        Logger.info(strings[2] + active + strings[5] + e.message)
        appController.notifier.showError(strings[4] + e.message)
        appController.analytics.reportToolStatus(tool.channelId, active.id, previous.id, strings[0])
        // Returning here still runs finally, so a failed activation also refreshes the installer
        // and releases the task.
        return
      }
      // The inner catch does not cover exceptions from these steps; they propagate after finally
      // runs.
      appController.installedRegistry.openWith(active, previous)
      appController.forEachPlugin { plugin ->
        plugin.installFrom(previous, active)
      }
      appController.saveMeta(tool, active.metadata())
      appController.analytics.reportToolStatus(
        tool.channelId,
        active.id,
        previous.id,
        strings[1]
      )
    } finally {
      appController.installer.refresh()
      task.release()
    }
  }

  private companion object {
    val strings: Array<String> = decodeStrings()

    // Decodes the encrypted string table, stored as two length-prefixed blobs with their own keys.
    @Suppress("UNCHECKED_CAST")
    fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(7)
      var count = 0
      var blob = ""
      var length = blob.length
      var segment = 6
      var key = 28
      var pos = -1
      var lastBlob = false
      while (true) {
        pos++
        result[count++] = decrypt(key, toChars(blob.substring(pos, pos + segment)))
        pos += segment
        if (pos < length) {
          segment = blob[pos].code
          continue
        }
        if (lastBlob) break
        blob = ""
        length = blob.length
        // The second blob starts with a 34-character record and switches to key 82.
        segment = 34
        key = 82
        pos = -1
        lastBlob = true
      }
      return result as Array<String>
    }

    fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x70).toChar()
      }
      return chars
    }

    fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 36
          1 -> 19
          2 -> 110
          3 -> 118
          4 -> 1
          5 -> 126
          else -> 112
        }
        // For example, index 0 with key 28 uses mask 36, so the character is XORed with 28 xor 36
        // = 56.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
