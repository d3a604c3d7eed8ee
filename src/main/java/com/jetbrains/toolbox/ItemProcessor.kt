/*
 * Runs an install or an update for every entry of a CheckRequest under one shared progress task.
 * processItems resets the given progress and registers it as a shared task. For each entry it
 * builds a descriptor, starts an indeterminate per-item task, and calls installWithAnalytics for
 * locked entries or updateTool for the rest. Each item task is subscribed, through JobFinisher, to
 * the shared task's start events, so the item task starts when the shared task signals a start.
 * After each entry, a finally block refreshes the installer, signals the change emitter and
 * releases the item task.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class ItemProcessor(val appController: AppController) : (CheckRequest, ProgressController) -> Unit {

    private companion object {
        private val strings: Array<String?> = decodeStrings()

        // Builds the obfuscated string table from two encoded sources.
        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(7)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = 8
            var offset = -1
            outer@ while (true) {
                var key = 20
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var secondPass = false
                while (true) {
                    table[index++] = decode(key, mask(chunk))
                    offset += chunkLength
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
                        chunkLength = 17
                        offset = -1
                    }
                    key = 49
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    secondPass = true
                }
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 88
                    1 -> 117
                    2 -> 45
                    3 -> 103
                    4 -> 121
                    5 -> 122
                    else -> 57
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(p1: CheckRequest, p2: ProgressController) {
        processItems(p1, p2)
    }

    fun processItems(request: CheckRequest, progress: ProgressController) {
        val items = request.entries
        progress.reset()
        val sharedTask: ProgressController? = appController.taskTracker.registerSharedTask(progress)
        // If the shared task cannot be registered, no entry is processed: a warning is logged and
        // an error is shown.
        if (sharedTask == null) {
            Logger.warn(strings[6])
            appController.notifier.showError(strings[4]!!)
        } else {
            try {
                for (entry in items) {
                    // Cancellation is checked before each entry, never during one. With three
                    // entries and a cancel seen before the third, the first two have been handled,
                    // and the outer finally still refreshes the installer.
                    if (sharedTask.isCancelled()) {
                        return
                    }
                    val descriptor = entry.createDescriptor(false, appController.installer)
                    // Entries with no descriptor are skipped silently, and entries whose item task
                    // cannot be started are only logged at debug level.
                    if (descriptor != null) {
                        val task: ProgressController? = appController.taskTracker
                            .startTask(entry.selectedRef, strings[3]!!, InstallState.INDETERMINATE)
                        if (task == null) {
                            Logger.debug(strings[5] + entry.selectedRef + strings[1])
                        } else {
                            sharedTask.getStartEvents().subscribe(JobFinisher(task))
                            try {
                                if (entry.isLocked) {
                                    // Both calls get a trailing true that the single-item paths in
                                    // InstallAction and ItemInstaller do not pass.
                                    appController.installWithAnalytics(descriptor, task, entry.selectedItem.note, true)
                                } else {
                                    appController.updateTool(entry, descriptor, task, false, true)
                                }
                            } finally {
                                appController.installer.refresh()
                                Signals.emit(appController.changeEmitter)
                                task.release()
                            }
                        }
                    }
                }
            } finally {
                // This runs on normal end, on the early return after a cancel, and on an
                // exception, so the installer is refreshed once more after the loop.
                appController.installer.refresh()
            }
        }
    }
}
