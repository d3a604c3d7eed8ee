/*
 * Installs a list of contexts one after another, skipping any context whose install path is itself
 * one of the target directories. Each install runs through UpdateInstaller2 with the shared
 * progress controller and a callback bound to that context. A failure does not stop the loop:
 * every throwable is collected and handed to failWithCauses once all items have been tried. Log
 * messages come from a companion string table built when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class BatchInstaller(private val items: List<Context>, private val targetDirectories: List<File>, private val callback: (Context) -> Unit, private val progress: ProgressController) {
  fun processAll() {
    // Failures are gathered here instead of being thrown, so that one failed install does not
    // prevent the remaining items from being tried.
    val failures = ArrayList<Throwable>()
    items.forEach {
      // Items installed into one of the target directories are skipped.
      if (targetDirectories.contains(File(it.installPath))) {
        Logger.debug(strings[7] + it.app().displayName + strings[1])
        return@forEach
      }
      Logger.debug(strings[5] + it)
      try {
        // The callback is wrapped in a lambda so that it receives this iteration's context.
        UpdateInstaller2(it, { callback(it) }, progress).install()
      }
      catch (t: Throwable) {
        Logger.info(strings[6] + it.installPath + t.message)
        failures.add(t)
      }
    }
    if (failures.isNotEmpty())
      // This is reached only when at least one item failed; with no failures, processAll returns
      // normally.
      failWithCauses(failures)
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(8)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 5
      var position = -1
      var key = 32
      var lastPart = false
      while (true) {
        position++
        table[count++] = decode(key, toChars(data.substring(position, position + chunk)))
        position += chunk
        if (position < length) {
          // The character right after a chunk gives the length of the next chunk.
          chunk = data[position].code
          continue
        }
        if (lastPart)
          break
        // The table is stored in two parts, each with its own key.
        data = ""
        length = data.length
        chunk = 16
        position = -1
        key = 86
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra XOR with its own constant before decode.
        chars[0] = (chars[0].code xor 0x4e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 65
          1 -> 86
          2 -> 47
          3 -> 37
          4 -> 106
          5 -> 71
          else -> 78
        }
        // Each character is XORed with the key combined with a mask that repeats every seven
        // positions.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
