/*
 * Installs the tool matched by the JSON config value given at construction. runInstall finds the
 * entry in the current model, builds a descriptor with createDescriptor(false, ...), and registers
 * a progress task for the entry's selected ref. It then passes the descriptor, the task and the
 * selected item's note to installWithAnalytics. Any failed step shows an error through the
 * notifier and stops; a failed registration is also logged as a warning with the item name and
 * build tag. invoke forwards to runInstall, which never reads the request.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

internal class InstallAction(
    val appController: AppController,
    val configValue: ObjectNode,
) : (CheckRequest, ProgressController) -> Unit {

    private companion object {
        private val strings: Array<String?> = decodeStrings()

        // Builds the obfuscated string table from two encoded sources.
        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(8)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = 21
            var offset = -1
            outer@ while (true) {
                var key = 85
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var secondPass = false
                while (true) {
                    table[index++] = decode(key, mask(chunk))
                    offset += chunkLength
                    // Within one source, each chunk after the first takes its length from the
                    // character that follows the previous chunk. In the first pass, with length
                    // 21, offset moves from -1 to 0 and the chunk is characters 0 to 20. The
                    // character at 21 then sets the next length, and continue@outer resets key to
                    // 85 and skips past that character.
                    if (offset < length) {
                        chunkLength = source[offset].code
                        if (!secondPass) {
                            continue@outer
                        }
                    } else if (secondPass) {
                        return table
                    } else {
                        // When the first source is used up, reading restarts on a second source
                        // with length 8 and key 14. The method returns only once the second source
                        // is used up as well.
                        source = ""
                        length = "".length
                        chunkLength = 8
                        offset = -1
                    }
                    key = 14
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    secondPass = true
                }
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 21
                    1 -> 37
                    2 -> 56
                    3 -> 72
                    4 -> 76
                    5 -> 97
                    else -> 84
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    public override fun invoke(p1: CheckRequest, p2: ProgressController) {
        runInstall(p1, p2)
    }

    public fun runInstall(request: CheckRequest, progress: ProgressController) {
        val entry: ItemEntry? = appController.modelProvider.current().findTool(configValue)
        if (entry == null) {
            appController.notifier.showError(strings[1]!!)
            return
        }
        Logger.debug(strings[3] + entry.selectedRef.name)
        val descriptor = entry.createDescriptor(false, appController.installer)
        if (descriptor == null) {
            appController.notifier.showError(strings[2]!!)
            return
        }
        val task: ProgressController? = appController.taskTracker.registerForItem(entry.selectedRef, progress)
        if (task == null) {
            val name = descriptor.item.displayName
            val message = strings[0] + name + strings[4] + BuildConstants.getBuildTag()
            Logger.warn(message)
            appController.notifier.showError(message)
            return
        }
        Logger.trace(strings[7] + descriptor)
        try {
            // refresh and release sit in finally, so the installer is refreshed and the registered
            // task is released whether the install returns or throws.
            appController.installWithAnalytics(descriptor, task, entry.selectedItem.note)
        } finally {
            appController.installer.refresh()
            task.release()
        }
    }
}
