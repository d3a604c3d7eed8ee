/*
 * Handles one install request for the tool that config identifies. It finds the tool in the
 * current model, builds an install descriptor, prepares the target path and registers a task. It
 * then runs the installer, activates the result, updates the registry, notifies plugins and saves
 * metadata. Each failure shows an error or sends an analytics outcome and then returns. After a
 * task is registered, the finally block refreshes the installer and releases the task on every
 * exit. Messages and analytics labels come from a 26-entry table decoded when the class is first
 * loaded.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

internal class InstallRequestHandler(
    private val appController: AppController,
    private val config: ObjectNode
) : Function2<CheckRequest, ProgressController, Unit> {
    override fun invoke(
        request: CheckRequest,
        progress: ProgressController
    ) {
        val model = appController.modelProvider.current()

        // If the tool is not in the current model, the request ends before anything is logged or
        // reported.
        val product = model.findTool(config) ?: run {
            appController.notifier.showError(strings[14])
            return
        }

        Logger.debug(strings[18] + product.selectedRef)

        // Without a descriptor there is nothing to install, so the target path is never touched.
        val descriptor = product.createFallbackDescriptor() ?: run {
            appController.notifier.showError(strings[15])
            return
        }

        val context = product.selectedRef
        val newName = descriptor.item.displayName
        val previousName = product.selectedItem.displayName

        try {
            // Path preparation runs before any task is registered, so a failure here has no task
            // to release. It only logs, shows an error and reports to analytics.
            UpdateInstaller.pathGuard.prepareTarget(context.installPath, true)
        } catch (e: Throwable) {
            Logger.info(strings[12] + context + ' ' + e.message + strings[4])
            appController.notifier.showError(strings[24] + previousName + ' ' + e.message)
            appController.analytics.reportToolActionWithMessage(
                strings[21],
                progress.digits,
                product.channelId,
                context.version,
                descriptor.item.version
            )
            return
        }

        // A null task ends the request without sending analytics. Both the warning and the error
        // message include the build tag.
        val task = appController.taskTracker.registerForItem(context, progress) ?: run {
            Logger.warn(strings[6] + previousName + strings[0] + newName + ' ' + BuildConstants.getBuildTag())
            appController.notifier.showError(strings[7] + previousName + strings[11] + newName + strings[2] + BuildConstants.getBuildTag())
            return
        }

        Logger.trace(strings[9] + descriptor)

        // This event is sent only after both the target path and the task are ready.
        appController.analytics.reportToolActionWithMessage(
            strings[25],
            progress.digits,
            product.channelId,
            context.version,
            descriptor.item.version
        )

        try {
            // install returns a pair, and only its first element, the new context, is used below.
            val result = try {
                appController.installer.install(descriptor, task, appController.hooks)
            } catch (e: Throwable) {
                // The task's running state picks the outcome. If the task is no longer running,
                // the error is logged, reported and shown to the user. If it is still running,
                // only an analytics event is sent. Either way the method returns and the finally
                // block still runs.
                if (!task.isRunning()) {
                    Logger.warn(e.message ?: e.toString())
                    appController.analytics.reportToolActionWithMessage(
                        strings[16],
                        progress.digits,
                        product.channelId,
                        context.version,
                        descriptor.item.version,
                        strings[22]
                    )
                    appController.notifier.showError(e.message ?: e.toString())
                    return
                }
                appController.analytics.reportToolActionWithMessage(
                    strings[19],
                    progress.digits,
                    product.channelId,
                    context.version,
                    descriptor.item.version,
                    strings[3]
                )
                return
            }
            val newContext = result.first
            Logger.trace(strings[10] + descriptor + strings[23])

            // Success is announced before activation, so if activation fails below, the user sees
            // this info message followed by an error.
            appController.notifier.showInfo(descriptor.item.displayName + strings[20])
            try {
                // Activation uses the original context, not newContext.
                appController.activate(context, task)
            } catch (e: Throwable) {
                Logger.info(strings[10] + context + strings[13] + e.message)
                appController.notifier.showError(strings[1] + e.message)
                appController.analytics.reportToolActionWithMessage(
                    strings[19],
                    progress.digits,
                    product.channelId,
                    context.version,
                    descriptor.item.version,
                    strings[22]
                )
                return
            }
            // This point is reached only when activation succeeds, so the registry update, plugin
            // notice and metadata save happen only for activated installs.
            appController.installedRegistry.openWith(context, newContext, false)
            appController.analytics.reportToolActionWithMessage(
                strings[19],
                progress.digits,
                product.channelId,
                context.version,
                descriptor.item.version,
                strings[8]
            )

            // Plugins receive newContext as the source and the original context as the target. The
            // original context's metadata is saved after that.
            appController.forEachPlugin(InstallPairAction(newContext, context))
            appController.saveMeta(product, context.metadata())
        } finally {
            // The refresh runs before the release, and both run on every exit after the task is
            // registered, including the returns inside the catch blocks.
            appController.installer.refresh()
            task.release()
        }
    }

    companion object {

        /**
         * The table is built from two buffers, with each chunk's length read from the buffer
         * itself. The second buffer restarts with its own initial length of 33 and key of 126.
         */
        private val strings: Array<String> = run {
            val result = Array(26) { "" }
            var count = 0
            var encoded = ""
            var length = "".length
            var chunk = 4
            var pos = -1
            var key = 118
            var second = false
            while (true) {
                pos++
                result[count++] = decodeString(key, toXorChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].code
                    continue
                }
                if (second) {
                    break
                }
                // Switch to the second block of encoded strings.
                encoded = ""
                length = "".length
                chunk = 33
                pos = -1
                key = 126
                second = true
            }
            result
        }

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        // Decodes an encoded string constant with a rotating key.
        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 11
                    2 -> 61
                    3 -> 20
                    4 -> 51
                    5 -> 61
                    else -> 4
                }
                // Each position uses the key combined with a mask chosen by index modulo 7, so
                // running this step twice restores the original characters.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
