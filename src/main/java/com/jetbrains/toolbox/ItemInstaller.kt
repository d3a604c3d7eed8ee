/*
 * Updates the tool matched by the JSON config value given at construction. applyItem finds the
 * entry in the current model, builds a descriptor with createDescriptor(true, ...), and registers
 * a progress task for the entry's selected ref. It then passes the entry, descriptor and task to
 * updateTool with false. A missing entry or descriptor shows an error and stops; a failed
 * registration is logged as a warning and shown, naming the item and the build tag. Message texts
 * come from a seven-entry table built once in the companion. invoke forwards to applyItem, which
 * does not read the request.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

internal class ItemInstaller(
    val appController: AppController,
    val configValue: ObjectNode,
) : (CheckRequest, ProgressController) -> Unit {

    private companion object {
        private val strings: Array<String?> = decodeStrings()

        // Builds the obfuscated string table from two encoded sources.
        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(7)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = 25
            var offset = -1
            outer@ while (true) {
                var key = 45
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var secondPass = false
                while (true) {
                    table[index++] = decode(key, mask(chunk))
                    offset += chunkLength
                    // Chunks after the first take their length from the character just past the
                    // previous chunk. The first pass starts at length 25 with key 45, the second
                    // at length 15 with key 97, and the table is returned only when the second
                    // source runs out.
                    if (offset < length) {
                        chunkLength = source[offset].code
                        if (!secondPass) {
                            continue@outer
                        }
                    } else if (secondPass) {
                        return table
                    } else {
                        source = ""
                        length = "".length
                        chunkLength = 15
                        offset = -1
                    }
                    key = 97
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    secondPass = true
                }
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // mask alters only a one-character input, XOR-ing its single character; longer inputs
            // reach decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 41
                    1 -> 95
                    2 -> 58
                    3 -> 66
                    4 -> 28
                    5 -> 16
                    else -> 120
                }
                // Each character is XOR-ed with key xor a value picked by position modulo 7, so
                // position 7 gets the same value as position 0.
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    public override fun invoke(p1: CheckRequest, p2: ProgressController) {
        applyItem(p1, p2)
    }

    public fun applyItem(request: CheckRequest, controller: ProgressController) {
        val entry: ItemEntry? = appController.modelProvider.current().findTool(configValue)
        if (entry == null) {
            appController.notifier.showError(strings[3]!!)
            return
        }
        Logger.debug(strings[5] + entry.selectedRef.name)
        val descriptor = entry.createDescriptor(true, appController.installer)
        if (descriptor == null) {
            appController.notifier.showError(strings[0]!!)
            return
        }
        val task: ProgressController? = appController.taskTracker.registerForItem(entry.selectedRef, controller)
        if (task == null) {
            val name = descriptor.item.displayName
            val message = strings[6] + name + strings[4] + BuildConstants.getBuildTag()
            Logger.warn(message)
            appController.notifier.showError(message)
            return
        }
        appController.updateTool(entry, descriptor, task, false)
    }
}
