/*
 * Runs the launch for a link that ProtocolLinkTask has already resolved, then records the outcome
 * in analytics. ProtocolLinkTask builds it and posts it to Dispatcher. run opens the captured
 * project's path when a project was found, and otherwise launches from the link itself. Any
 * throwable from the launch is logged, shown to the user with the installation's display name, and
 * reported as a failed usage, so success is reported only after the launch call returns.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Launches the resolved installation of a [ProtocolLinkTask] and reports the outcome.
 */
internal class ConnectionOpenTask(
        private val owner: ProtocolLinkTask,
        private val installation: Context,
        private val project: Project?,
        private val toolId: String,
        private val action: String,
        private val label: String?,
        private val metadataKey: String?,
        private val requestedId: String?
) : () -> Unit {

  /**
   * Delegates to run, so the task can be posted as a plain function value.
   */
  override fun invoke() {
    run()
  }

  fun run() {
    try {
      // The request is built from the controller's installer, so a failure here is caught below
      // like a launch failure.
      val launcher = owner.appController.installer.createRequest(installation)

      // Existing project
      if (project != null) {
        launcher.runAtPath(project.name)
        // Success is reported only after runAtPath returns without throwing.
        owner.appController.analytics.reportExtensionUsage(toolId, action, label, metadataKey, true)
      } else {
        // requestedId is the link's channel id and label is that id's host, so this case is an id
        // whose host() came back null.
        if (requestedId != null && label == null) {
          fail(strings[0])
        }
        launcher.runFromPath(owner.link)
        owner.appController.analytics.reportExtensionUsage(toolId, action, label, metadataKey, true)
      }
      Logger.debug(strings[1] + owner.link)
    } catch (e: Throwable) {
      Logger.info(strings[5] + owner.link + strings[2] + e.message)
      owner.appController.notifier.showError(strings[4] + installation.app().displayName + strings[3] + e.message)
      // The same tool, action, label and metadata key are used as for success, so the two outcomes
      // are counted together.
      owner.appController.analytics.reportExtensionUsage(toolId, action, label, metadataKey, false)
    }

  }

  companion object {
    private var strings: Array<String> = emptyArray()

    // Decodes the string table, stored in two blocks with their own keys
    init {
      val decoded = arrayOfNulls<String>(6)
      var count = 0
      var data = ""
      var length = data.length
      // The first entry is 42 chars long; the char that follows each entry gives the length of the
      // next.
      var chunk = 42
      var pos = -1
      var key = 46
      var secondPart = false
      while (true) {
        pos++
        decoded[count++] = decodeChars(key, xorChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = data[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        // The second block restarts with its own first length of 13 and key of 44.
        data = ""
        length = data.length
        chunk = 13
        pos = -1
        key = 44
        secondPart = true
      }
      strings = decoded as Array<String>
    }

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // An entry of one char gets an extra XOR before the shared mask.
        chars[0] = (chars[0].code xor 0x7a).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 126
          1 -> 58
          2 -> 99
          3 -> 107
          4 -> 79
          5 -> 24
          else -> 122
        }
        // The mask cycles every seven chars: index 8 uses 8 % 7 = 1, so mask 58, and with key 46
        // the char is XORed with 46 xor 58 = 20.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
