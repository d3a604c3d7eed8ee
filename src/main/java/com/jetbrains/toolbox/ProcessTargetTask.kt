/*
 * Runs one pass over the current model's entries, calling appController.transferFiles for each
 * unlocked tool that has more candidates than a keep count. A root task is created and registered
 * as a shared task first; if registration returns null, the pass stops and, unless hidden, an
 * error is shown. For each tool, a release task is started on the selected ref and started through
 * the shared task's start events; installer refresh and task release sit in finally blocks, so
 * they also run on failure. The hidden flag chooses InstallState.HIDDEN or INFERIOR, the keep
 * count, and whether errors reach the notifier.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class ProcessTargetTask(
    private val appController: AppController,
    private val hidden: Boolean
) : () -> Unit {
    override fun invoke() {
        execute()
    }

    fun execute() {
        Logger.debug(strings[6])
        val request = appController.modelProvider.current()
        val rootTask = appController.taskManager.createTask(
            strings[3],
            if (hidden) {
                InstallState.HIDDEN
            } else {
                InstallState.INFERIOR
            }
        )
        // This return comes before the try, so the outer finally does not run on this path.
        val task = appController.taskTracker.registerSharedTask(rootTask)
        if (task == null) {
            Logger.warn(strings[5])
            if (!hidden) {
                appController.notifier.showError(strings[1])
            }
            return
        }
        // The finally refreshes the installer and releases rootTask whether the loop ends, returns
        // on cancellation, or throws.
        try {
            val iterator = request.entries.iterator()
            do {
                if (!iterator.hasNext()) {
                    break
                }
                val tool = iterator.next()
                // Cancellation is checked only between tools, so a transfer already under way
                // finishes first.
                if (task.isCancelled()) {
                    return
                }
                if (!tool.isLocked) {
                    // Hidden passes keep as many versions as the stored launch count; visible
                    // passes keep 1. For example, with a launch count of 2 and 3 candidates, 3 >
                    // 2, so the tool is processed.
                    val keepCount: Int = if (hidden) {
                        appController.settingsRepository.currentState().getLaunchCount()
                    } else {
                        1
                    }
                    val candidates = tool.candidates
                    // Tools with at most keepCount candidates are skipped; with keepCount 1, a
                    // single-candidate tool is left alone.
                    if (candidates.size > keepCount) {
                        // The selected version is always in keep; the previous version is added
                        // only when keepCount is exactly 2 and previous is non-null, so a
                        // keepCount of 3 still lists just one version here.
                        val keep = mutableListOf(tool.selectedRef.version)
                        if (keepCount == 2) {
                            val previous = tool.previous
                            if (previous != null) {
                                keep.add(previous.version)
                            }
                        }
                        val releaseTask = appController.taskTracker.startTask(
                            tool.selectedRef,
                            strings[2],
                            if (hidden) {
                                InstallState.HIDDEN
                            } else {
                                InstallState.INFERIOR
                            }
                        )
                        // A null release task skips this tool with a debug log; continue goes back
                        // to the hasNext check.
                        if (releaseTask == null) {
                            Logger.debug(strings[4] + tool.selectedRef + strings[0])
                            continue
                        }

                        // The subscription is made before transferFiles runs, so the shared task's
                        // start events call start() on releaseTask.
                        task.getStartEvents().subscribe(ReleaseHandleAction(releaseTask))
                        try {
                            appController.transferFiles(candidates, keep, task)
                        } catch (throwable: Throwable) {
                            if (!hidden) {
                                appController.notifier.showError(throwable.message ?: throwable.toString())
                            }
                        } finally {
                            // Runs per tool even after a failure; the outer finally refreshes once
                            // more at the end.
                            appController.installer.refresh()
                            releaseTask.release()
                        }
                    }
                }
            } while (true)
        } finally {
            appController.installer.refresh()
            rootTask.release()
        }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table.
        init {
            @Suppress("UNCHECKED_CAST")
            val decoded = arrayOfNulls<String>(7) as Array<String>
            var index = 0
            var source = ""
            var length = source.length
            var chunk = 0x1a
            var pos = -1
            // Slices of the first source are transformed with seed 59, and continue@outer restarts
            // with that seed while data remains. Once it is used up, the second source is read
            // from pos -1 with chunk 0x1f and seed 19 until it ends, for seven entries in all.
            outer@ while (true) {
                var seed = 59
                pos++
                var part = source.substring(pos, pos + chunk)
                var second = false
                while (true) {
                    val value = decode(seed, prepare(part))
                    decoded[index++] = value
                    pos += chunk
                    if (second) {
                        if (pos >= length) {
                            break@outer
                        }
                        chunk = source[pos].code
                    } else {
                        if (pos < length) {
                            chunk = source[pos].code
                            continue@outer
                        }
                        source = ""
                        length = source.length
                        chunk = 0x1f
                        pos = -1
                    }
                    seed = 19
                    pos++
                    part = source.substring(pos, pos + chunk)
                    second = true
                }
            }
            strings = decoded
        }

        /**
         * Only one-char slices get the extra XOR with 0x44.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        /**
         * XORs each char with seed xor a key that cycles with position mod 7; results are
         * interned.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val key = when (pos % 7) {
                    0 -> 121
                    1 -> 82
                    2 -> 82
                    3 -> 21
                    4 -> 111
                    5 -> 82
                    else -> 68
                }
                chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
